/*
 * Makes rounded-rectangle GradientDrawables and turns dp, sp and colour strings into pixels and
 * colour ints. dpToPx multiplies by the density and rounds, so 10 dp at 2.625 gives 26.25 and then
 * 26 px. toPx also follows the font scale, so 10 sp at density 2 and scale 1.3 gives 26 px. The
 * other names forward to one implementation.
 */
package jp.co.obnoto.mangapark.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/** Drawables made from colours (the one home for the app's colour helpers). */
object ColorUtil {
    /** A rectangle with [radius] corners filled with [fillColor], outlined [strokeWidth] px in [strokeColor]. */
    @JvmStatic
    fun roundedRect(strokeWidth: Int, radius: Int, fillColor: Int, strokeColor: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radius is in pixels; a radius of 0 gives square corners.
            cornerRadius = radius.toFloat()
            setColor(fillColor)
            // The stroke is drawn on top of the fill. A width of 0 draws no visible outline.
            setStroke(strokeWidth, strokeColor)
        }

    /** [dp] in pixels on [context]'s display. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    /** [sp] (a text size, so it follows the font scale) in pixels on [context]'s display. */
    @JvmStatic
    fun toPx(context: Context, sp: Int): Int =
        android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), context.resources.displayMetrics).roundToInt()
    /** "#RRGGBB" (or "#AARRGGBB") as a colour int; the ColorMapper names point here. */
    @JvmStatic
    fun toColor(color: String): Int = Color.parseColor(color)

    /**
     * The same as toColor: Color.parseColor throws IllegalArgumentException for a string it cannot
     * parse.
     */
    @JvmStatic
    fun toColorInt(color: String): Int = toColor(color)

    /** [roundedRect] with a float radius, under the names the volume screens call. */
    @JvmStatic
    fun createDrawable(strokeWidth: Int, radius: Float, fillColor: Int, strokeColor: Int): GradientDrawable =
        roundedRect(strokeWidth, radius.toInt(), fillColor, strokeColor)

    /**
     * The float radius is cut down to a whole number on the way to roundedRect, so 7.9f becomes 7.
     */
    @JvmStatic
    fun createRoundRectDrawable(strokeWidth: Int, radius: Float, fillColor: Int, strokeColor: Int): GradientDrawable =
        createDrawable(strokeWidth, radius, fillColor, strokeColor)

    /** A "#RRGGBB" colour with a two-digit hex alpha put in front ("CC" = 80 %). */
    object ColorAlphaResolver {
        // The "#" is removed and the last six characters are kept, so "#FF123456" with "CC" gives
        // "#CC123456", and "123456" gives the same. The colour must have six hex digits, or
        // parseColor throws.
        @JvmStatic
        fun resolve(color: String, alpha: String): Int = Color.parseColor("#" + alpha + color.removePrefix("#").takeLast(6))

        @JvmStatic
        fun applyAlpha(color: String, alpha: String): Int = resolve(color, alpha)

        /** The drawable [iconRes] tinted [tintColor] (a copy: the shared drawable keeps its colour). */
        @JvmStatic
        fun getTintedDrawable(@DrawableRes iconRes: Int, tintColor: Int, context: Context): Drawable? =
            ContextCompat.getDrawable(context, iconRes)?.mutate()?.apply { setTint(tintColor) }
    }
}
