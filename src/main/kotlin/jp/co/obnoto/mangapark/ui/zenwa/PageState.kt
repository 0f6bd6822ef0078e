/*
 * The zenwa tab's next step as a sealed set: a picked id, a title together with its number, or the
 * empty page.
 */
package jp.co.obnoto.mangapark.ui.zenwa

/** Where the zenwa tab goes next: a title picked from the list, a title opened by long press, or the empty page. */
sealed class PageState {
    data class Selected(val id: Int) : PageState()
    data class Title(val titleId: Int, val number: Int) : PageState()
    object Empty : PageState()
}
