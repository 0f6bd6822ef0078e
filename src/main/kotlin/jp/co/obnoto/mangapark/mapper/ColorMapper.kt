/*
 * Builds an opaque colour int from the API's red, green and blue components; alpha is always 255.
 */
package jp.co.obnoto.mangapark.mapper

import android.graphics.Color
import proto.common.model.ColorModel

/** The API's colour as an Android colour int. */
object ColorMapper {
    fun toColorInt(color: ColorModel): Int = Color.rgb(color.red, color.green, color.blue)
}
