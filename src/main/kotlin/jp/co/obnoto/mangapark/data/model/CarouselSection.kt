package jp.co.obnoto.mangapark.data.model

/** A banner carousel of the manga top: its place among the carousels and its events. */
data class CarouselSection(
    val index: Int,
    val list: List<Event>
)
