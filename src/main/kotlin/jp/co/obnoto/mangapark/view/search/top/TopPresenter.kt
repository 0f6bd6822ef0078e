/*
 * Calls the search top's screen makes into its presenter: loading, closing, stopping, and keeping
 * or removing history keywords.
 */
package jp.co.obnoto.mangapark.view.search.top

/** What the search top asks of its presenter (SearchTopPresenter). */
interface TopPresenter {
    fun load()
    fun close()
    fun onStop()

    /** Keeps [keyword] in the search history and searches it. */
    fun saveSearchKeyword(keyword: String)
    fun deleteSearchKeyword(keyword: String)
    fun requestClearHistory()
}
