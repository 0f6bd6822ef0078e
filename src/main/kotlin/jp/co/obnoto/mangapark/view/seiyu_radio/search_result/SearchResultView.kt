/*
 * Calls the voice-actor search presenter makes on its screen: the loading state, an error, or the
 * found titles.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.search_result

import api.proto.radio.RadioSearchResponse
import io.grpc.StatusRuntimeException

/** The voice-actor search result screen as its presenter drives it. */
interface SearchResultView {
    fun setLoading(isLoading: Boolean)
    fun showError(e: StatusRuntimeException)
    fun showResult(response: RadioSearchResponse)
}
