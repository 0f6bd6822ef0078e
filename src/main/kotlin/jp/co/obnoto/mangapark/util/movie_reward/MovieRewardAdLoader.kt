/*
 * Defines the per-network contract for rewarded movies: a subclass plays its movie through
 * loadAndSubscribe and reports each stage as an Event, while the companion prepares the networks
 * and can play one movie without a reward flow.
 */
package jp.co.obnoto.mangapark.util.movie_reward

import android.app.Activity
import io.reactivex.Observable
import jp.co.obnoto.mangapark.data.model.AdRewardItem
import timber.log.Timber

/** Loads and plays one rewarded movie of one ad network, reporting what happens as events. */
abstract class MovieRewardAdLoader {

    enum class Event {
        ON_SHOW, ON_REWARD, ON_AD_CLOSE
    }

    /** The network's name, for the log. */
    abstract val tag: String

    /** Loads the movie and plays it; errors when the network has no movie. */
    abstract fun loadAndSubscribe(): Observable<Event>

    /**
     * These lifecycle hooks default to doing nothing; a subclass overrides only the ones its
     * network needs.
     */
    open fun cancel() {}
    open fun pause() {}
    open fun resume() {}
    open fun destroy() {}

    companion object {
        /** Prepares the networks for [activity]'s screens. */
        fun setUp(activity: Activity) {
            UnityMovieRewardAdLoader.initialize(activity)
        }

        /** Plays a movie for [item] outside a reward flow. */
        fun show(item: AdRewardItem) {
            // The when must name every AdRewardItem kind, so a new kind needs its own loader
            // branch here.
            val loader = when (item) {
                is AdRewardItem.UnityAdRewardItem -> UnityMovieRewardAdLoader(item, null)
            }
            // Each event is logged with the network tag; an error ends the stream and is logged as
            // no movie.
            loader.loadAndSubscribe().subscribe(
                { Timber.d("%s %s", loader.tag, it) },
                { Timber.d(it, "%s no movie", loader.tag) }
            )
        }
    }
}
