/*
 * Lets the presenter update the screen: the player arrives through setPlayer, visibilities use
 * View's int constants, and results come as a response or an ApiError.
 */
package jp.co.obnoto.mangapark.view.gravure.detail

import com.google.android.exoplayer2.SimpleExoPlayer
import jp.co.obnoto.mangapark.data.model.ApiError
import protocol.api.response.GravureDetailResponse

/** The gravure detail screen as its presenter drives it: the video player and the chapter. */
interface LegacyGravureDetailView {
    fun updatePlayerView()
    /**
     * In landscape this receives the player controls' visibility; in portrait it always receives
     * VISIBLE.
     */
    fun setMenuLayoutVisibility(visibility: Int)
    fun setThumbnailVisibility(visibility: Int)
    fun setLoading(isLoading: Boolean)
    fun showChapter(response: GravureDetailResponse)
    fun setScreenMode(mode: LegacyGravureDetailActivity.ScreenMode)
    fun setPlayButtonState(mode: LegacyGravureDetailActivity.PlayerButtonState)
    fun setPlayer(exoPlayer: SimpleExoPlayer)
    fun showError(e: ApiError)
}
