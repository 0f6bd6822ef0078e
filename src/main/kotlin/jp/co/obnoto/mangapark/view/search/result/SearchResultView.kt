/*
 * The view side of SearchResultPresenter: it receives the request with its tab list, and gets
 * hideTabs only after showTabs, for single-tab results.
 */
package jp.co.obnoto.mangapark.view.search.result

import jp.co.obnoto.mangapark.data.model.SearchResultRequest
import jp.co.obnoto.mangapark.data.model.view.SearchResultTabs.SearchResultTab

/** A category, genre or zenwa search result as its presenter drives it (LegacySearchResultActivity). */
interface SearchResultView {
    fun showTabs(request: SearchResultRequest, tabs: List<SearchResultTab>)
    fun hideTabs()
}
