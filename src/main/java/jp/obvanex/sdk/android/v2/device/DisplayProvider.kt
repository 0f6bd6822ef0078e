/*
 * Measures the default display's pixel width, height and density through WindowManager at
 * construction. It also reads the current configuration orientation, then publishes the result as
 * an IDisplay.
 */
package jp.obvanex.sdk.android.v2.device

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.WindowManager

import jp.obvanex.sdk.android.v2.IContextWrapper

class DisplayProvider (contextWrapper: IContextWrapper) {
    private var height: Int
    private var width: Int
    private var density: Float

    val display: IDisplay

    init {
        val displayMetrics = getDisplayMetrics(contextWrapper)
        
        val orientation = getOrientation(contextWrapper)

        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            height = displayMetrics.heightPixels
            width = displayMetrics.widthPixels
        } else {
            width = displayMetrics.widthPixels
            height = displayMetrics.heightPixels
        }

        // Density is the logical scale factor, e.g. 2.0 where one dp spans two pixels.
        density = displayMetrics.density
        this.display = Display(width, height, density)
    }

    private fun getDisplayMetrics(contextWrapper: IContextWrapper): DisplayMetrics {
        // getMetrics fills the object it is given in place, so a fresh DisplayMetrics is created
        // first.
        var displayMetrics: DisplayMetrics = DisplayMetrics()
        val wm = contextWrapper.getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics
    }

    /**
     * Returns one of the Configuration.ORIENTATION_* constants.
     */
    private fun getOrientation(contextWrapper: IContextWrapper): Int {
        return contextWrapper.getContext().getResources().getConfiguration().orientation
    }
}
