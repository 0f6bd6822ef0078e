package jp.co.obnoto.mangapark.core.extension

import jp.co.obnoto.mangapark.util.ColorUtil

/** "#RRGGBB" as a colour int (the issue list's name for ColorUtil.toColor). */
fun String.asColorInt(): Int = ColorUtil.toColor(this)
