package jp.co.obnoto.mangapark.data.model

/** How a special page's title row is drawn: the special's colour and the corner radius in pixels. */
data class SpecialItemStyle(val color: Int, val cornerRadius: Int)
