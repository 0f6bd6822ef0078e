/*
 * One loaded page of the volume ranking with its paging info, and the screen state around it.
 * content and pagingState are aliases that the screen reads.
 */
package rankinglist

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.model.Volume
import jp.co.obnoto.mangapark.view.common.LoadingState

/** One page of the volume ranking, in rank order. */
data class VolumeRankingPage(val contents: List<Volume>, val page: Int, val lastPage: Boolean) {
    fun isLastPage() = lastPage

    /**
     * The page number serves as the page's key.
     */
    fun key() = page
}

/** The ranking screen's state; the screen reads the page as [content] and the load state as [pagingState]. */
data class VolumeRankingState(
    val status: LoadingState = LoadingState.Idle,
    val volumeRankingPage: VolumeRankingPage? = null,
    val error: ApiError? = null
) {
    /**
     * Both are set in the constructor from its values, so a copy recomputes them from its own
     * values.
     */
    val content: VolumeRankingPage? = volumeRankingPage
    val pagingState: LoadingState = status
}
