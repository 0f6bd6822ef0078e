/*
 * Declares the coin-consume confirm dialog's outcomes and the callback its host implements. Every
 * callback that acts on an episode takes the chapter id.
 */
package jp.co.obnoto.mangapark.ui.common

import jp.co.obnoto.mangapark.model.request.ChapterCommentRequest

/** What the coin-consume confirm dialog asks its host to do. */
sealed class CoinConsumeConfirmAction {
    object Dismiss : CoinConsumeConfirmAction()
    object Store : CoinConsumeConfirmAction()
    object Reward : CoinConsumeConfirmAction()
    object MoreSakiyomi : CoinConsumeConfirmAction()
    /**
     * Carries the request for the episode whose comments should open.
     */
    data class Comment(val request: ChapterCommentRequest) : CoinConsumeConfirmAction()
    data class InsufficientCoin(val shortage: Int) : CoinConsumeConfirmAction()
    /**
     * message is nullable, so a handler must cope with it being absent.
     */
    data class Failure(val message: String?) : CoinConsumeConfirmAction()
}

/** The screen that opened the confirm dialog: it spends the coins, reads or plays the reward movie. */
interface CoinConsumeConfirmCallback {
    fun onConsume(chapterId: Int)
    fun onRead(chapterId: Int)
    fun onWatchMovieReward(chapterId: Int)
    fun onComicOrMagazineOption()
    fun onSakiyomiOption()
    fun onPremiumOption()
}
