/*
 * Converts dp to pixels; convert and dpToPx only delegate to toPx.
 */
package jp.co.obnoto.mangapark.shared.util

import android.content.res.Resources
import kotlin.math.roundToInt

/** dp to pixels with the display's density (the one home for the app's dimen converters). */
object DimenConverter {
    /**
     * Uses the system display metrics. Example: 10 dp at density 2.75 is 27.5, which rounds to 28.
     */
    @JvmStatic
    fun toPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    @JvmStatic
    fun convert(dp: Int): Int = toPx(dp)

    @JvmStatic
    fun dpToPx(dp: Int): Int = toPx(dp)
}
