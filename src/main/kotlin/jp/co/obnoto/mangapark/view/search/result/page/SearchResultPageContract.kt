/*
 * Pairs a search result page with its presenter. The fragment starts a load with a sort order,
 * retries a failed request and reports title taps. The presenter answers with the tabs' data,
 * progress, errors and the title to open.
 */
package jp.co.obnoto.mangapark.view.search.result.page

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.SearchResultRequest
import jp.co.obnoto.mangapark.data.model.SortType
import jp.co.obnoto.mangapark.data.model.view.SearchResultTabs

/** What a search result page asks of its presenter (SearchResultPagePresenter). */
interface SearchResultPageContract {
    fun load(request: SearchResultRequest, sortType: SortType)
    /**
     * Reruns the request that was passed along with a failed showError.
     */
    fun loadRequest(request: ParkRequest)
    fun onTitleClick(titleId: Int)
}

/** A search result page as its presenter drives it (SearchResultPageFragment). */
interface SearchResultPageView {
    fun showTabs(tabs: SearchResultTabs)
    fun showProgress(show: Boolean)
    fun showError(error: ApiError, request: ParkRequest)
    fun showTitle(titleId: Int)
}
