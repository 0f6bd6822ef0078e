/*
 * Names the title rows a detail page can show, each with the integer its row view is tagged with,
 * numbered from 1.
 */
package jp.co.obnoto.mangapark.data.model.view.section

/** The kind of a row of titles on a detail page; [value] is the id the row's view is tagged with. */
enum class ListSectionKind(val value: Int) {
    SAME_TITLE_CHAPTERS(1),
    SAME_AUTHOR_TITLES(2),
    RECOMMEND(3)
}
