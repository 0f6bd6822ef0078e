/*
 * Gives each search result page its pager position and tab label. UNRECOGNIZED's position of -1
 * matches no pager page.
 */
package jp.co.obnoto.mangapark.data.model.view.search.result

/** The pages of a keyword-style search result; UNRECOGNIZED has no page. */
enum class SearchTab(val position: Int, val label: String) {
    RENTAL(0, "マンガ"),
    COMIC(1, "コミック"),
    LAB(2, "ラボ"),
    UNRECOGNIZED(-1, "")
}
