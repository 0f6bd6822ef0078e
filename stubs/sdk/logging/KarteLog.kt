// Stand-in for the KARTE SDK's logger (io.karte.android, imported here as logging.KarteLog).
package logging

import android.util.Log

object KarteLog {
    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
