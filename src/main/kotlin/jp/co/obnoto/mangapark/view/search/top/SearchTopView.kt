/*
 * Calls the search top's presenter makes on its screen: the loading state, the genres, errors, the
 * history keywords, closing, and starting a search for a keyword.
 */
package jp.co.obnoto.mangapark.view.search.top

import io.grpc.StatusRuntimeException
import proto.model.search.GenreListResponse

/** The search top as its presenter drives it (LegacySearchTopActivity). */
interface SearchTopView {
    fun setLoading(flag: Boolean)
    fun showGenres(response: GenreListResponse)
    fun showError(e: StatusRuntimeException)
    fun close()
    fun showHistory(keywords: List<String>)
    fun startSearch(keyword: String)
}
