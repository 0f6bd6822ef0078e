/*
 * Presents the top screen. It reacts to tab, drawer and event callbacks from TopView by toggling
 * the read-log FAB, the search button and the ads of a TopPage, and it runs the movie-reward,
 * last-read, purchase-restore and notification-setting work in the background. Rx chains subscribe
 * on the io scheduler and deliver on the main thread. start runs first and stores the launch deep
 * link, while setHeaderViewData later creates the TopPage that most callbacks reach through
 * null-safe calls. Failed server calls show a retry dialog carrying a ParkRequest, which
 * retryRequest maps back to the method that made the call.
 */
package jp.co.obnoto.mangapark.view.top

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import bill.BillingUseCase
import billing.BillingManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.core.usecase.FetchAbTestZenwaTabNameUseCase
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData
import jp.co.obnoto.mangapark.domain.repository.LegacyHistoryRepository
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.navigation.deeplink.DeepLink
import coin.GetCoinUseCase
import jp.co.obnoto.mangapark.util.CoinDialogHelper
import jp.co.obnoto.mangapark.util.reward.tapjoy.RewardWallListener
import jp.co.obnoto.mangapark.util.reward.tapjoy.TapjoyRewardWallManager
import jp.co.obnoto.mangapark.util.reward.tapjoy.error.RewardWallError
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardManager
import kotlinx.coroutines.launch
import notificationsetting.GetNotificationSettingsUseCase
import notificationsetting.RegisterNotificationSettingsUseCase
import logging.Logger as ErrorReporter
import proto.api.park.MovieReward
import reward.GetRewardUseCase
import timber.log.Timber
import tracking.Tracker as AnalyticsTracker
import jp.co.obnoto.mangapark.core.common.valueOrNull

internal class LegacyTopPresenter(
    private val view: TopView,
    private val tracker: AnalyticsTracker,
    private val legacyBootRepository: LegacyMangaRepository,
    private val legacyHistoryRepository: LegacyHistoryRepository,
    private val movieRewardManager: MovieRewardManager,
    private val fetchAbTestZenwaTabNameUseCase: FetchAbTestZenwaTabNameUseCase,
    private val getRewardUseCase: GetRewardUseCase,
    private val tapjoyRewardWallManager: TapjoyRewardWallManager,
    private val getCoinUseCase: GetCoinUseCase,
    private val billingManager: BillingManager,
    private val billingUseCase: BillingUseCase,
    private val getNotificationSettingsUseCase: GetNotificationSettingsUseCase,
    private val registerNotificationSettingsUseCase: RegisterNotificationSettingsUseCase
) : ViewModel(), TopPresenter, LifecycleObserver {

    /**
     * Set once setHeaderViewData has run; onLabSelected checks it before hiding the read-log FAB.
     */
    private var topReady: Boolean = false

    /**
     * Deep link from the latest start or onNewIntent; its consumed flag keeps showPendingAction
     * from acting on the same link twice.
     */
    private var pendingAction: DeepLink? = null

    /**
     * Collects the Rx subscriptions that call addTo. It is disposed in onDestroy, and RxJava
     * disposes anything added after that at once.
     */
    private val disposables = CompositeDisposable()

    /**
     * Null until setHeaderViewData runs, so callbacks that arrive earlier skip their topPage
     * calls.
     */
    private var topPage: TopPage? = null

    private fun reportCanceledMovieReward() {
        val request =
            ParkRequest.DidFinishMovieRewardRequest(MovieReward.MovieRewardStatus.CANCELED)
        // Tells the server the reward movie was cancelled and retries the call up to 3 more times.
        // If it still fails, the retry dialog gets a CANCELED request that retryRequest routes
        // back here.
        legacyBootRepository.sendDidFinishMovieReward(request.status)
            .retry(3L)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.setLoading(true) }
            .doFinally { view.setLoading(false) }
            .subscribe(ResponseLogger, { throwable ->
                Timber.d("onError")
                val error = ApiError.ApiErrorMapper.map(throwable as StatusRuntimeException)
                view.showRetryDialog(error, request)
            })
            .addTo(disposables)
    }

    private fun loadTopPageTitles() {
        // The view must be a LegacyTopActivity here, because its resources supply the tab titles.
        val resources = (view as LegacyTopActivity).resources
        val topPageTitles = resources.getStringArray(R.array.top_page_titles)
        // The use case yields a Boolean. On error, the titles from resources are used as they are
        // and the failure is reported.
        fetchAbTestZenwaTabNameUseCase.execute()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it) {
                    view.setupPages(topPageTitles)
                } else {
                    view.setupPages(
                        topPageTitles.map {
                            if (it == "") {
                                ""
                            } else {
                                it
                            }
                        }.toTypedArray()
                    )
                }
            }, {
                view.setupPages(topPageTitles)
                ErrorReporter.report(it)
            })
    }

    private fun fetchMovieReward() {
        // Asks for the reward earned by the watched movie, with the loading indicator on for the
        // life of the call.
        getRewardUseCase.execute(movieRewardManager)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.setLoading(true) }
            .doFinally { view.setLoading(false) }
            .subscribe({
                when (it) {
                    is GetRewardUseCase.RewardResult.Granted -> {
                        // Granted shows the coin dialog and the bonus message, then lets the top
                        // page react; Pending does nothing; Rejected shows an error message.
                        CoinDialogHelper.show(
                            it.coin,
                            view as LegacyTopActivity,
                            false
                        )
                        view.showMessageRes(R.string.get_bonus_coin)
                        topPage?.onCoinBonus()
                    }
                    is GetRewardUseCase.RewardResult.Pending -> {
                        // noop
                    }
                    is GetRewardUseCase.RewardResult.Rejected -> {
                        view.showMessageRes(R.string.error_movie_reward_reject)
                    }
                }
            }, {
                Timber.d("onError")
                val error = ApiError.ApiErrorMapper.map(it as StatusRuntimeException)
                val request =
                    ParkRequest.DidFinishMovieRewardRequest(MovieReward.MovieRewardStatus.VIEWED)
                view.showRetryDialog(error, request)
                topPage?.onMovieRewardFailed()
            })
            .addTo(disposables)
    }

    private fun loadLastReadIndex() {
        legacyHistoryRepository.fetchLastReadIndex()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.d("onSuccess")
                view.showResponseDialog(it)
            }, {
                Timber.d("onError")
                val error = ApiError.ApiErrorMapper.map(it as StatusRuntimeException)
                val request = ParkRequest.GetIndexByLastReadRequest()
                view.showRetryDialog(error, request)
            })
            .addTo(disposables)
    }

    private fun showPendingAction() {
        // Acts at most once per deep link: a null or already consumed link returns early, and the
        // link is marked consumed after it is handled.
        val pendingAction = pendingAction ?: return
        if (pendingAction.consumed) {
            return
        }
        // Zenwa links go to the reward wall instead of the view's deep-link handling.
        if (pendingAction is DeepLink.ZenwaDeepLink) {
            showTapjoyRewardWall()
        } else {
            view.handleDeepLink(pendingAction)
        }
        pendingAction.consumed = true
    }

    private fun playMovieReward() {
        // The loading dialog is shown on subscribe and hidden on ON_SHOW, on error and in
        // doFinally, so it goes away as soon as the ad is on screen.
        movieRewardManager.startRewardFlow()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.showLoadingDialog() }
            .doFinally { view.hideLoadingDialog() }
            .subscribe({
                when (it) {
                    MovieRewardManager.RewardEvent.ON_AD_CLOSE_WITH_REWARD -> {
                        // After the ad closes with a reward, waits until the reward can be fetched
                        // and then fetches it.
                        movieRewardManager.pollUntilAvailable {
                            fetchMovieReward()
                        }
                    }
                    MovieRewardManager.RewardEvent.ON_SHOW -> {
                        view.hideLoadingDialog()
                    }
                    else -> Unit
                }
            }, {
                view.hideLoadingDialog()
                view.showMessageRes(R.string.error_movie_reward_fail_playback)
                topPage?.onRewardPlaybackFailed()
            }, {})
            .addTo(disposables)
    }

    /**
     * Once the store connects, each purchase it holds as PURCHASED is handed to the server to check
     * and credit, then consumed in the store, as the coin shop's restore does; PENDING ones wait.
     */
    private fun restorePurchases() {
        // Only the first response from the store connection is used. concatMap then verifies and
        // consumes the purchases one after another, in the order the query returns them.
        billingManager.setupResponsePublisher()
            .take(1)
            .flatMap { billingManager.queryPurchases(BillingClient.SkuType.INAPP) }
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .concatMap { purchase ->
                billingUseCase.execute(purchase.originalJson, purchase.signature)
                    .flatMap { billingManager.consume(purchase) }
                    .toObservable()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ Timber.d("restored purchase: %s", it.responseCode) }, { Timber.d(it, "restore ended") })
            .addTo(disposables)
        // Called after the chain above is subscribed, so the first response reaches take(1).
        // onPause releases the connection, and each onResume builds the chain again.
        billingManager.startConnection()
    }

    /** Hands the server back the notification settings it keeps; nothing happens when loading fails. */
    private fun reRegisterNotificationSettings() {
        viewModelScope.launch {
            getNotificationSettingsUseCase().valueOrNull?.let { registerNotificationSettingsUseCase(it) }
        }
    }

    private fun showTapjoyRewardWall() {
        // Only installs a listener: the loading indicator turns on when the wall opens and off
        // when it loads or fails.
        tapjoyRewardWallManager.setListener(object : RewardWallListener {
            override fun onOpened() {
                view.setLoading(true)
            }

            override fun onLoaded() {
                view.setLoading(false)
            }

            override fun onError(reason: RewardWallError) {
                Timber.d("onError")
                view.setLoading(false)
            }
        })
    }

    override fun onLabSelected() {
        topPage?.hide()
        // Before the header data arrives, the FAB is left alone.
        if (topReady) {
            view.hideReadLogFab()
        }
        view.hideSearchButton()
    }

    override fun refreshUserState() {
        // Synchronous call. A failure shows its message, or an empty string when it has none.
        val coinData = getCoinUseCase.execute()
        if (coinData is Result.Success) {
            view.showCoinInfo(coinData.value)
        } else if (coinData is Result.Failure) {
            view.showMessage(coinData.error.message.orEmpty())
        }
    }

    /**
     * These four view callbacks only refresh the coin info.
     */
    override fun onDrawerOpened() = refreshUserState()

    override fun reload() = refreshUserState()

    override fun refresh() = refreshUserState()

    override fun retry() = refreshUserState()

    override fun onLastReadRequested() {
        loadLastReadIndex()
    }

    override fun onZenwaSelected() {
        topPage?.pauseAds()
        view.hideReadLogFab()
        view.hideSearchButton()
    }

    override fun onMangaSelected() {
        topPage?.pauseAds()
        view.showReadLogFab()
        view.showSearchButton()
    }

    override fun onTabHidden() {
        topPage?.hideHeader()
        view.hideReadLogFab()
    }

    override fun onTabShown() {
        topPage?.show()
        view.showReadLogFab()
    }

    override fun onTopPageBack() {
        topPage?.pause()
    }

    override fun onPendingActionRequested() {
        showPendingAction()
    }

    override fun onMangaSeriesSelected() {
        topPage?.pauseAds()
        view.showReadLogFab()
        view.showSearchButton()
    }

    /**
     * Ends all held Rx chains when the lifecycle owner is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        Timber.d("onDestroy")
        disposables.dispose()
    }

    /**
     * Runs on every resume, so purchases are checked again each time the screen comes back.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        restorePurchases()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Pairs with onResume: the billing connection opened there is released here.
        tapjoyRewardWallManager.stop()
        billingManager.release()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Timber.d("onStop")
        // Clears any loading indicator that a chain left on when the screen stops.
        view.setLoading(false)
    }

    /**
     * Showing the popup lets the top page request the reward and also reports a CANCELED status to
     * the server.
     */
    override fun onMovieRewardPopupShown() {
        topPage?.requestMovieReward()
        reportCanceledMovieReward()
    }

    override fun onCoinPurchaseRequested() {
        view.openSkyflag()
    }

    override fun onStoreSelected() {
        topPage?.pauseAds()
        view.hideReadLogFab()
        view.hideSearchButton()
    }

    override fun onGravureSelected() {
        topPage?.pauseAds()
        view.hideReadLogFab()
        view.hideSearchButton()
    }

    override fun onSeiyuRadioSelected() {
        topPage?.pauseAds()
        view.hideReadLogFab()
        view.hideSearchButton()
    }

    override fun loadContents() {
        topPage?.showContents()
        view.hideReadLogFab()
    }

    override fun onNewIntent(intent: Intent) {
        // A new intent replaces any earlier pending link and is handled right away.
        pendingAction = DeepLink.fromIntent(intent)
        showPendingAction()
    }

    override fun start(intent: Intent) {
        // Only stored here; it is acted on when the view calls onPendingActionRequested.
        pendingAction = DeepLink.fromIntent(intent)

        loadTopPageTitles()

        tracker.trackScreen(AnalyticsTracker.TrackerScreen.TOP)

        reRegisterNotificationSettings()

        // Fetches the reward once the manager reports that it is available.
        movieRewardManager.pollUntilAvailable { fetchMovieReward() }
    }

    override fun onBonusCoinClicked() {
        topPage?.start()
        playMovieReward()
    }

    override fun cancel() {
        movieRewardManager.cancel()
        topPage?.stop()
    }

    override fun retryRequest(request: ParkRequest) {
        // VIEWED and CANCELED reward requests rerun the call that failed, and a last-read request
        // reloads the index. Any other request is ignored.
        if (
            request is ParkRequest.DidFinishMovieRewardRequest &&
            request.status == MovieReward.MovieRewardStatus.VIEWED
        ) {
            fetchMovieReward()
        } else if (
            request is ParkRequest.DidFinishMovieRewardRequest &&
            request.status == MovieReward.MovieRewardStatus.CANCELED
        ) {
            reportCanceledMovieReward()
        } else if (request is ParkRequest.GetIndexByLastReadRequest) {
            loadLastReadIndex()
        }
    }

    override fun setHeaderViewData(top: HeaderViewData) {
        // Builds a fresh TopPage that replaces any earlier one. The movie-reward ad appears only
        // when the header asks for it.
        topReady = true
        topPage = TopPage(view, top)
        topPage?.bind()
        view.hideReadLogFab()
        if (top.header.showRewardMovie) {
            view.showMovieRewardAd()
        }
    }

    override fun onEmpty() {
        view.showMovieRewardAd()
    }

    override fun onEventSelected(event: Event) {
        // UPDATE_DAY opens the series update for its day, and ZENKAN calls moveToZenwa. Any other
        // type shows a dialog whose action installs the reward-wall listener.
        when (event.eventType) {
            EventType.UPDATE_DAY -> {
                view.showMangaSeriesUpdate(event.updateDay)
            }
            EventType.ZENKAN -> {
                view.moveToZenwa()
            }
            else -> {
                view.showEventDialog(event) {
                    showTapjoyRewardWall()
                }
            }
        }
    }
}
