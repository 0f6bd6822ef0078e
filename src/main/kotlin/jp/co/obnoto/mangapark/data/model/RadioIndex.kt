/*
 * Holds a programme for the radio lists; RadioIndexResponse always gives it a NONE badge, and the
 * accessor methods return the properties unchanged.
 */
package jp.co.obnoto.mangapark.data.model

/** A radio or voice-drama programme in a list (the home for RadioIndex and RadioIndexItem). */
data class RadioIndex(
    val id: Int,
    val genre: TitleGenre,
    val thumbnailUrl: String,
    val badge: TitleBadge
) {
    /** Only a programme with a thumbnail is shown. */
    fun isDisplayable(): Boolean = thumbnailUrl.isNotBlank()

    fun thumbnailUrl(): String = thumbnailUrl

    fun badge(): TitleBadge = badge

    fun genre(): TitleGenre = genre
}
