/*
 * Forwards activity, context and startActivityForResult to the wrapped fragment. Activity and
 * context are null while the fragment is not attached, and the deprecated result call is kept with
 * a suppression.
 */
package jp.lorlevik.fluctsdk.shared.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment

/** The calls the SDK's fullscreen parts make on the fragment that hosts them. */
class FragmentWrapper<T : Fragment>(val fragment: T) {
    fun getActivity(): Activity? = fragment.activity

    fun getContext(): Context? = fragment.context

    @Suppress("DEPRECATION")
    fun startActivityForResult(intent: Intent, requestCode: Int) = fragment.startActivityForResult(intent, requestCode)
}
