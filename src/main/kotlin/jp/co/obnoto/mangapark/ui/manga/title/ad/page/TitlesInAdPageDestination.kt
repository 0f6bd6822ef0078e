/*
 * Each case wraps its genre's params type, so a when over this class reaches the matching title
 * screen's arguments.
 */
package jp.co.obnoto.mangapark.ui.manga.title.ad.page


/** The title a tap on the titles-in-ad list opens, by genre. */
sealed class TitlesInAdPageDestination {
    /**
     * Manga is the one genre here, besides magazines, whose params carry isTutorial.
     */
    data class MangaTitleItem(val params: MangaTitleParams) : TitlesInAdPageDestination()
    data class ComicTitleItem(val params: ComicTitleParams) : TitlesInAdPageDestination()
    data class MagazineTitleItem(val params: MagazineTitleParams) : TitlesInAdPageDestination()
    data class LabTitleItem(val params: LabTitleParams) : TitlesInAdPageDestination()
}
