package jp.co.obnoto.mangapark.util

import android.graphics.drawable.GradientDrawable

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
}
