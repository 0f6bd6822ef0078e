package jp.co.obnoto.mangapark.ext.color

import jp.co.obnoto.mangapark.util.ColorUtil

/** "#RRGGBB" as a colour int (the issue page's name for ColorUtil.toColor). */
fun String.parseColor(): Int = ColorUtil.toColor(this)
