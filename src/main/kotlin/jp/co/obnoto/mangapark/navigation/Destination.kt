/*
 * Targets a tab page opens outside the shell; each history target carries its bookshelf page
 * index.
 */
package jp.co.obnoto.mangapark.navigation

/** Where a tab page's tap leads outside the shell's tabs. */
object Destination {
    /** A tab of the bookshelf (LegacyFavoriteHistoryActivity); [tab] is its page. */
    enum class HistoryTarget(val tab: Int) {
        HISTORY(1)
    }
}
