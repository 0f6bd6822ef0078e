/*
 * Refresh makes the fragment call reloadTitles(true); Select opens the given title.
 */
package jp.co.obnoto.mangapark.ui.store.list.publishedmagazinetitle

/** What the magazine's title list asks its screen to do. */
sealed class Action {
    object Refresh : Action()
    data class Select(val titleId: Int) : Action()
}
