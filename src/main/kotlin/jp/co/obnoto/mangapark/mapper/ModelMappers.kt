/*
 * Color.parseColor reads "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for text it
 * cannot parse.
 */
package jp.co.obnoto.mangapark.mapper

import android.graphics.Color
import jp.co.obnoto.mangapark.data.model.ColorCode

/** Colour models as Android colour ints. */
object ModelMappers {
    fun toColorInt(color: ColorCode): Int = Color.parseColor(color.hex)
}
