/*
 * Wraps the loader's Rx event stream in a cold callbackFlow. Each collection sets up the loader,
 * subscribes, and maps show and close events to MovieRewardEvent. The flow ends when the movie
 * closes. A reward event sends nothing by itself; it only marks the close that follows.
 * pendingReward is shared by all loads on one client and is true only between a reward and its
 * close.
 */
package moviereward

import android.app.Activity
import jp.co.obnoto.mangapark.data.model.AdRewardItem
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardAdLoader
import jp.co.obnoto.mangapark.util.movie_reward.UnityMovieRewardAdLoader
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

enum class MovieRewardEvent { ON_SHOW, ON_AD_CLOSE, ON_AD_CLOSE_WITH_REWARD }

/**
 * A rewarded movie as a Flow: loads and plays one movie of the rewarded-video
 * network; a movie closed after its reward reports ON_AD_CLOSE_WITH_REWARD. A network with no
 * movie ends the flow with MaxAdLoadFailedException.
 */
class MovieRewardClient {
    private var pendingReward = false

    fun load(activity: Activity, adUnitId: String): Flow<MovieRewardEvent> = callbackFlow {
        MovieRewardAdLoader.setUp(activity)
        val loader = UnityMovieRewardAdLoader(AdRewardItem.UnityAdRewardItem(adUnitId), null)
        // Local to this collection, so one load's reward never marks another load's close.
        var rewarded = false
        val subscription = loader.loadAndSubscribe().subscribe({ event ->
            when (event) {
                MovieRewardAdLoader.Event.ON_SHOW -> trySend(MovieRewardEvent.ON_SHOW)
                // Nothing is sent here; the reward is reported together with the close event.
                MovieRewardAdLoader.Event.ON_REWARD -> { rewarded = true; pendingReward = true }
                MovieRewardAdLoader.Event.ON_AD_CLOSE -> {
                    trySend(if (rewarded) MovieRewardEvent.ON_AD_CLOSE_WITH_REWARD else MovieRewardEvent.ON_AD_CLOSE)
                    pendingReward = false
                    // Closing after the close event means a collector sees at most one movie per
                    // load.
                    close()
                }
                null -> Unit
            }
        }, { close(MaxAdLoadFailedException(it.message)) })
        // Runs when the flow closes or its collector is cancelled. It disposes the subscription
        // and cancels the loader.
        awaitClose {
            subscription.dispose()
            loader.cancel()
        }
    }

    /** Plays a loaded movie; [load] plays as soon as it has one, so there is nothing left to start. */
    suspend fun show(activity: Activity, adUnitId: String) = Unit

    /** A reward was earned and its movie has not closed yet (the screen was recreated meanwhile). */
    fun isRewardPending(): Boolean = pendingReward
}
