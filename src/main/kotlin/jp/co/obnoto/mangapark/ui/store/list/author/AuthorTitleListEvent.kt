/*
 * Back makes AuthorListFragment finish its Activity; TitleClicked carries the title id to open.
 */
package jp.co.obnoto.mangapark.ui.store.list.author

/** What the same-author list asks its screen to do. */
sealed class AuthorTitleListEvent {
    object Back : AuthorTitleListEvent()
    data class TitleClicked(val titleId: Int) : AuthorTitleListEvent()
}
