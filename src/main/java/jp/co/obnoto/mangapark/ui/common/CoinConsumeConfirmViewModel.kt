/*
 * Drives a coin-spend confirmation dialog. startConsume stores the request and callback, loads the
 * user's coins into coinBalanceLiveData and moves consumeStateLiveData from Idle to Loaded. The
 * button handlers then read the stored request and balance, pass chapter ids to the callback and
 * emit one-off actions such as Comment, Store or Dismiss through actionsLiveData. startConsume
 * must run first; until it has, each handler that needs the request or balance returns without
 * effect. Button and screen events are logged only for Manga requests, and purchase events only
 * for Comic and Magazine ones.
 */
package jp.co.obnoto.mangapark.ui.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coin.GetCoinUseCase
import coin.CoinBalanceState
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.ChapterCommentRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.Tracker
import tracking.TrackingEvents
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.data.model.ReadType
import java.util.Locale

class CoinConsumeConfirmViewModel(
    private val getCoinUseCase: GetCoinUseCase,
    private val tracker2: Tracker
) : ViewModel(), DefaultLifecycleObserver {

    private val actions = MutableLiveData<SpecialEvent<CoinConsumeConfirmAction>>()
    val actionsLiveData: LiveData<SpecialEvent<CoinConsumeConfirmAction>> = actions

    /**
     * Null until the coin fetch in startConsume succeeds; onConfirm does nothing while it is null.
     */
    private val coinBalance = MutableLiveData<CoinBalanceState>()
    val coinBalanceLiveData: LiveData<CoinBalanceState> = coinBalance

    private val consumeState = MutableLiveData<LoadStatus>()
    val consumeStateLiveData: LiveData<LoadStatus> = consumeState

    /**
     * Both are set by startConsume and read by the handlers; both are null before it runs.
     */
    private var request: CoinConsumeConfirmRequest? = null
    private var callback: CoinConsumeConfirmCallback? = null

    // Only manga requests are tracked.
    private fun trackConsumeAction(action: String) {
        val chapterRequest = request as? CoinConsumeConfirmRequest.Manga ?: return
        tracker2.trackAction(
            TrackingEvents.ConsumeAction(
                chapterRequest.titleId,
                chapterRequest.chapter.id,
                chapterRequest.from.name.lowercase(Locale.ENGLISH),
                action
            )
        )
    }

    /**
     * Logs a purchase event only for Comic and Magazine requests and nothing for other kinds;
     * onConfirm calls it just before consuming.
     */
    private fun trackRequest(request: CoinConsumeConfirmRequest) {
        when (request) {
            is CoinConsumeConfirmRequest.Comic ->
                tracker2.trackAction(
                    TrackingEvents.ComicRequest(
                        request.chapter.id,
                        request.chapter.name
                    )
                )
            is CoinConsumeConfirmRequest.Magazine ->
                tracker2.trackAction(
                    TrackingEvents.MagazineRequest(
                        request.chapter.id,
                        request.chapter.name
                    )
                )
            else -> Unit
        }
    }

    fun onCancel() {
        trackConsumeAction("cancel")
    }

    fun onComment() {
        // Only Manga and VoiceDrama requests open comments, each passing chapter id, title id and
        // title name; any other request, or none, is ignored.
        when (val chapterRequest = request) {
            is CoinConsumeConfirmRequest.Manga -> {
                actions.postValue(
                    SpecialEvent(
                        CoinConsumeConfirmAction.Comment(
                            ChapterCommentRequest.Manga(
                                chapterRequest.chapter.id,
                                chapterRequest.titleId,
                                chapterRequest.titleName
                            )
                        )
                    )
                )
            }
            is CoinConsumeConfirmRequest.VoiceDrama -> {
                actions.postValue(
                    SpecialEvent(
                        CoinConsumeConfirmAction.Comment(
                            ChapterCommentRequest.VoiceDrama(
                                chapterRequest.chapter.id,
                                chapterRequest.titleId,
                                chapterRequest.titleName
                            )
                        )
                    )
                )
            }
            else -> Unit
        }
    }

    fun onPurchaseOption() {
        val chapter = request?.chapter ?: return
        // Comics and magazines share one option. Other genres branch on the read type: for
        // example, a MORE_SAKIYOMI chapter emits an action to the view instead of calling back,
        // and read types other than the three listed do nothing.
        when (chapter.titleGenre) {
            TitleGenre.COMIC,
            TitleGenre.MAGAZINE -> {
                callback?.onComicOrMagazineOption()
            }
            else -> {
                when (chapter.readType) {
                    ReadType.SAKIYOMI -> callback?.onSakiyomiOption()
                    ReadType.MORE_SAKIYOMI -> actions.value =
                        SpecialEvent(CoinConsumeConfirmAction.MoreSakiyomi)
                    ReadType.PREMIUM -> callback?.onPremiumOption()
                    else -> {}
                }
            }
        }
    }

    fun onWatchMovieReward() {
        // Tracked before the request check. The callback then gets the chapter id, and the dialog
        // is told to close.
        trackConsumeAction("movie_reward")
        val chapter = request?.chapter ?: return
        callback?.onWatchMovieReward(chapter.id)
        actions.postValue(SpecialEvent(CoinConsumeConfirmAction.Dismiss))
    }

    fun onConfirm() {
        // Returns until the balance has loaded. With an Insufficient balance the view receives the
        // shortage and nothing is consumed; any other balance state goes on to consume.
        val balance = coinBalance.value ?: return
        if (balance is CoinBalanceState.Insufficient) {
            actions.postValue(SpecialEvent(CoinConsumeConfirmAction.InsufficientCoin(balance.shortage)))
        } else {
            val request = request ?: return
            trackRequest(request)
            // Consumption is left to the callback, which receives the chapter id.
            callback?.onConsume(request.chapter.id)
            actions.postValue(SpecialEvent(CoinConsumeConfirmAction.Dismiss))
        }
    }

    fun onStore() {
        trackConsumeAction("store")
        val request = request ?: return
        request.chapter ?: return
        // Set synchronously rather than posted, so an observer receives Store and then Dismiss;
        // two postValue calls in a row could deliver only the last.
        actions.value = SpecialEvent(CoinConsumeConfirmAction.Store)
        actions.value = SpecialEvent(CoinConsumeConfirmAction.Dismiss)
    }

    fun onRead() {
        trackConsumeAction("read")
        val chapter = request?.chapter ?: return
        callback?.onRead(chapter.id)
        actions.postValue(SpecialEvent(CoinConsumeConfirmAction.Dismiss))
    }

    fun onReward() {
        trackConsumeAction("reward")
        // Emitted even when no request is stored; set synchronously so Reward is seen before
        // Dismiss.
        actions.value = SpecialEvent(CoinConsumeConfirmAction.Reward)
        actions.value = SpecialEvent(CoinConsumeConfirmAction.Dismiss)
    }

    fun startConsume(request: CoinConsumeConfirmRequest, callback: CoinConsumeConfirmCallback) {
        // Idle marks the fetch as pending; every outcome below sets Loaded.
        consumeState.value = LoadStatus.Idle
        viewModelScope.launch {
            // The coroutine uses the request parameter, not the field, so its result does not
            // depend on the assignments after launch.
            when (val result = getCoinUseCase()) {
                is Result.Success -> {
                    val coin: Coin = result.data
                    // Derived from the request together with the fetched coins; onConfirm checks
                    // this state for Insufficient.
                    coinBalance.value = CoinBalanceState.from(request, coin)
                    consumeState.value = LoadStatus.Loaded
                }
                is Result.Failure -> {
                    // On failure the error message goes to the view, and a Dismiss follows after a
                    // 200 ms pause, so the two events reach observers separately.
                    actions.value =
                        SpecialEvent(CoinConsumeConfirmAction.Failure(result.error.message))
                    delay(200L)
                    actions.value = SpecialEvent(CoinConsumeConfirmAction.Dismiss)
                    consumeState.value = LoadStatus.Loaded
                }
                else -> {
                    // Any other result leaves coinBalance unset, so onConfirm stays inert.
                    consumeState.value = LoadStatus.Loaded
                }
            }
        }
        this.request = request
        this.callback = callback
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // A screen view is logged on each resume, only for Manga requests; genre and from use
        // toString here rather than name.
        when (val request = request) {
            is CoinConsumeConfirmRequest.Manga -> {
                tracker2.trackScreen(
                    AnalyticsEvent.ConsumeCoinView(
                        titleId = request.titleId,
                        chapterId = request.chapter.id,
                        genre = request.chapter.genre.toString().lowercase(Locale.ENGLISH),
                        from = request.from.toString().lowercase(Locale.ENGLISH),
                        titleName = request.titleName
                    )
                )
            }
            else -> Unit
        }
    }
}
