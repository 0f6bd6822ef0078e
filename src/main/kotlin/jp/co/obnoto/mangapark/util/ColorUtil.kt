package jp.co.obnoto.mangapark.util

import android.content.Context
import android.graphics.drawable.GradientDrawable
import kotlin.math.roundToInt

/** Drawables made from colours (the one home for the app's colour helpers). */
object ColorUtil {
    /** A rectangle with [radius] corners filled with [fillColor], outlined [strokeWidth] px in [strokeColor]. */
    @JvmStatic
    fun roundedRect(strokeWidth: Int, radius: Int, fillColor: Int, strokeColor: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius.toFloat()
            setColor(fillColor)
            setStroke(strokeWidth, strokeColor)
        }

    /** [dp] in pixels on [context]'s display. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
