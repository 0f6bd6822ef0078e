/*
 * Drives a rewarded-video flow. startRewardFlow builds a list of Unity ad items, showNextAd tries
 * them one at a time, and playAd turns each loader's events into RewardEvent values on a
 * PublishSubject that the caller holds. A failed load moves on to the next item, and running out
 * of items ends the subject with NoAvailableAdException. The shared disposables, the cancelled
 * flag and currentAd tie the flow to cancel and to the lifecycle callbacks, which fire only once
 * this object is added as an observer to a lifecycle.
 */
package jp.co.obnoto.mangapark.util.movie_reward

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import jp.co.obnoto.mangapark.data.model.AdRewardItem
import jp.co.obnoto.mangapark.data.model.AdRewardItem.UnityAdRewardItem
import jp.co.obnoto.mangapark.domain.repository.MovieRewardRepository
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardAdLoader.Event.ON_AD_CLOSE
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardAdLoader.Event.ON_REWARD
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardAdLoader.Event.ON_SHOW
import timber.log.Timber
import java.util.concurrent.TimeUnit
import logging.Logger as AppLog
import tracking.Tracker as AnalyticsTracker

class MovieRewardManager(
    private val activity: FragmentActivity,
    private val repository: MovieRewardRepository,
    tracker: AnalyticsTracker

) : LifecycleObserver {

    /**
     * Holds the subscription of the ad now playing. cancelPendingAd clears it, which disposes that
     * subscription but leaves the container usable for the next playAd.
     */
    private val disposables = CompositeDisposable()

    private val rewardItems = mutableListOf<AdRewardItem>()
    /**
     * Replaced on each startRewardFlow, so a subject that has already completed or errored is not
     * reused. Subscribers of an earlier flow get no further events.
     */
    private var eventSubject: PublishSubject<RewardEvent> = PublishSubject.create()
    /**
     * Once set, next() returns without emitting, so a cancelled flow's subject never gets a
     * terminal event.
     */
    private var cancelled = false
    private val rewardController = RewardController(tracker = tracker)
    private var currentAd: MovieRewardAdLoader? = null

    fun resetRepository() {
        repository.setAvailable(false)
    }

    /**
     * The fresh subject and the cleared flag must be in place before showNextAd runs, because
     * next() checks cancelled and emits on eventSubject.
     */
    fun startRewardFlow(): PublishSubject<RewardEvent> {
        fillRewardItems()
        eventSubject = PublishSubject.create()
        cancelled = false
        showNextAd()
        return eventSubject
    }

    /** Starts a flow (the callers' name for [startRewardFlow]). */
    fun play(): PublishSubject<RewardEvent> = startRewardFlow()

    fun isRewardAvailable(): Boolean {
        return repository.isAvailable()
    }

    fun cancel() {
        AppLog.log("MovieRewardManager cancel")
        cancelPendingAd()
        cancelled = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        AppLog.log("MovieRewardManager destroy")
        cancelPendingAd()
        cancelled = true
        // Unlike cancel, this also destroys the loader itself.
        currentAd?.destroy()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        currentAd?.resume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onStop() {
        currentAd?.pause()
    }

    private fun fillRewardItems() {
        for (i in 1..3) {
            rewardItems.add(UnityAdRewardItem.create(activity))
        }
    }

    private fun cancelPendingAd() {
        currentAd?.cancel()
        disposables.clear()
    }

    private fun showNextAd() {
        // Works on a copy, so removing tried items leaves rewardItems intact.
        val list = mutableListOf<AdRewardItem>()
        list.addAll(rewardItems)

        // Each call consumes one item. It recurses directly when an item has no loader, and
        // playAd's onError calls it back when a load fails, so items are tried in order. For
        // example, three items give at most three attempts before NoAvailableAdException.
        fun next() { // 末尾再帰
            AppLog.log("MovieRewardManager showNextAd")
            if (cancelled) {
                AppLog.log("MovieRewardManager is cancelled or destroyed")
                return
            }
            if (list.isEmpty()) {
                val e = NoAvailableAdException()
                AppLog.log(e)
                // Ends the flow with an error, so subscribers must handle onError to learn that no
                // item could be played.
                eventSubject.onError(e)
                return
            }

            val item = list.removeAt(0)
            // Only UnityAdRewardItem has a loader. Any other item type maps to null and is
            // skipped.
            val ad: MovieRewardAdLoader? = when (item) {
                is UnityAdRewardItem -> UnityMovieRewardAdLoader(item, repository)
                else -> null
            }

            if (ad == null) {
                next()
            } else {
                playAd(ad) { next() }
            }
        }

        next()
    }

    private fun logMessage(message: String) {
        // NO-OP
    }

    @Suppress("EXPERIMENTAL_API_USAGE")
    fun pollUntilAvailable(getRewardAction: () -> Unit) {
        val disposables = CompositeDisposable()
        Observable.interval(0, 500, TimeUnit.MILLISECONDS)
            .take(8)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                Timber.d(it.toString())
                if (isRewardAvailable()) {
                    getRewardAction()
                    // Clearing disposes the interval, so the action runs at most once.
                    disposables.clear()
                }
            }).addTo(disposables)
    }

    private fun playAd(ad: MovieRewardAdLoader, onNoAd: () -> Unit) {
        currentAd = ad
        // The flow completes only when both the reward and the close have arrived, in either
        // order. These flags let each event's handler see whether the other event has already
        // arrived.
        var rewarded = false
        var closed = false

        fun completeIfDone() {
            if (rewarded && closed) {
                AppLog.log("MovieReward.Event.ON_COMPLETE")
                eventSubject.onNext(RewardEvent.ON_AD_CLOSE_WITH_REWARD)
                eventSubject.onComplete()
            }
        }

        fun cancelIfDone() {
            if (rewarded && closed) {
                cancelPendingAd()
            }
        }

        rewardController.start()

        // Events are handled on the main thread. A load error disposes this subscription and calls
        // onNoAd, which tries the next item.
        ad.loadAndSubscribe()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                when (it) {
                    ON_SHOW -> {
                        AppLog.log("MovieReward.Event.ON_SHOW")
                        rewardController.reset()
                        logMessage(ad.tag)
                        eventSubject.onNext(RewardEvent.ON_SHOW)
                    }
                    ON_REWARD -> {
                        AppLog.log("MovieReward.Event.ON_REWARD")
                        rewarded = true
                        eventSubject.onNext(RewardEvent.ON_REWARD)
                        completeIfDone()
                        // Runs after completeIfDone, so the final events are emitted before the
                        // subscription is disposed.
                        cancelIfDone()
                    }
                    ON_AD_CLOSE -> {
                        AppLog.log("MovieReward.Event.ON_AD_CLOSE")
                        closed = true
                        eventSubject.onNext(RewardEvent.ON_AD_CLOSE)
                        completeIfDone()
                        cancelIfDone()
                    }
                }
            }, onError = {
                cancelPendingAd()
                onNoAd()
            }).addTo(disposables)
    }

    enum class RewardEvent {
        ON_SHOW, ON_REWARD, ON_AD_CLOSE, ON_AD_CLOSE_WITH_REWARD
    }

    class NoAvailableAdException : Throwable("No available ad.")
}
