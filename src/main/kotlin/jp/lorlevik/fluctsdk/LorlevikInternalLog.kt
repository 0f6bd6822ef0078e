/*
 * Forwards debug and warning lines to android.util.Log; @JvmStatic lets Java call them statically.
 */
package jp.lorlevik.fluctsdk

import android.util.Log

/** The SDK's own debug log. */
object LorlevikInternalLog {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }
}
