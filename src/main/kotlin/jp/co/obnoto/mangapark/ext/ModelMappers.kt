/*
 * Holds thin aliases over ColorUtil and the system display density.
 */
package jp.co.obnoto.mangapark.ext

import android.content.res.Resources
import jp.co.obnoto.mangapark.util.ColorUtil

/** The special page's names for colour and size conversions. */
object ModelMappers {
    object ColorMapper {
        fun toColor(color: String): Int = ColorUtil.toColor(color)
    }

    /**
     * toPixels truncates the result; for example, 3 dp at density 2.75 is 8.25, which gives 8 px.
     * It uses the system metrics, not a context's.
     */
    object DimenConverter {
        /** [dp] in pixels on the device's display. */
        fun toPixels(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
    }
}
