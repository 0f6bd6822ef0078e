package jp.co.obnoto.mangapark.mapper

import android.graphics.Color
import e.d.e.e

/** Colour models as Android colour ints. */
object ModelMappers {
    fun toColorInt(color: e): Int = Color.parseColor(color.hex)
}
