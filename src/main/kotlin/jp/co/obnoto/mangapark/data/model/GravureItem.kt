/*
 * Wraps a TitleIndex for the gravure list, passing displayability and badge straight through and
 * wrapping the thumbnail URL in Thumbnail.
 */
package jp.co.obnoto.mangapark.data.model

/** A gravure title in the gravure list, shown by its thumbnail. */
data class GravureItem(
    val titleIndex: TitleIndex
) {
    fun isDisplayable(): Boolean = titleIndex.isDisplayable()

    fun thumbnail(): Thumbnail = Thumbnail(titleIndex.thumbnailUrl)

    fun badge(): TitleBadge = titleIndex.badge

    data class Thumbnail(val url: String) {
        fun url(): String = url
    }
}
