/*
 * Decides whether the shell shows the movie-reward button, from two flags and the header data.
 * Every public call sets shown or rewardRunning, or delegates to a call that does, and then
 * recomputes the button through updateRewardFab. hideHeader and pause act as hide,
 * requestMovieReward acts as start, and the failure callbacks act as stop.
 */
package jp.co.obnoto.mangapark.view.top

import jp.co.obnoto.mangapark.data.model.view.HeaderViewData

/**
 * The shell's header state once the top has loaded (the shell's bindViewData hands it over): shows the
 * movie-reward button while the header offers a rewarded movie and no reward flow runs.
 */
internal class TopPage(private val view: TopView, private val top: HeaderViewData) {

    private var shown = true
    private var rewardRunning = false

    fun bind() {
        updateRewardFab()
    }

    fun show() {
        shown = true
        updateRewardFab()
    }

    fun hide() {
        shown = false
        updateRewardFab()
    }

    fun hideHeader() = hide()

    fun pause() = hide()

    /** Ads belong to the pages; the header holds none. */
    fun pauseAds() {}

    fun showContents() = view.reloadContents()

    fun requestMovieReward() = start()

    fun start() {
        rewardRunning = true
        updateRewardFab()
    }

    fun stop() {
        rewardRunning = false
        updateRewardFab()
    }

    fun onCoinBonus() {
        stop()
        view.refreshUserState()
    }

    fun onMovieRewardFailed() = stop()

    fun onRewardPlaybackFailed() = stop()

    private fun updateRewardFab() {
        // Example: after show() and start() the button is hidden; stop() makes it visible again,
        // as long as the header offers a rewarded movie.
        if (shown && !rewardRunning && top.header.showRewardMovie) {
            view.showMovieRewardFab()
        } else {
            view.hideMovieRewardFab()
        }
    }
}
