/*
 * Chooses the result tabs from the request's kind and passes them to the view.
 */
package jp.co.obnoto.mangapark.view.search.result

import javax.inject.Inject
import jp.co.obnoto.mangapark.data.model.SearchResultRequest
import jp.co.obnoto.mangapark.data.model.view.SearchResultTabs.SearchResultTab

/**
 * Decides the tabs of a category, genre, zenwa or new-series search result: a category or genre
 * search has one tab per genre; zenwa and new series are manga only, shown without a tab bar.
 */
class SearchResultPresenter @Inject constructor(private val view: SearchResultView) {
    fun load(request: SearchResultRequest) {
        when (request) {
            is SearchResultRequest.Zenwa, is SearchResultRequest.NewSeries -> {
                view.showTabs(request, listOf(SearchResultTab.MANGA))
                view.hideTabs()
            }
            else -> view.showTabs(request, SearchResultTab.values().toList())
        }
    }
}
