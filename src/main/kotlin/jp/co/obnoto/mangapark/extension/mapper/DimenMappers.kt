package jp.co.obnoto.mangapark.extension.mapper

import jp.co.obnoto.mangapark.shared.util.DimenConverter

/** This many dp in pixels. */
fun Int.toDimenPx(): Int = DimenConverter.toPx(this)
