package jp.co.obnoto.mangapark.view.top

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import h.a.h1
import h.d.b0.a
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.core.analytics.AnalyticsTracker
import jp.co.obnoto.mangapark.core.deeplink.DeepLink
import jp.co.obnoto.mangapark.core.repository.LegacyHistoryRepository
import jp.co.obnoto.mangapark.core.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.core.usecase.FetchAbTestZenwaTabNameUseCase
import jp.co.obnoto.mangapark.core.usecase.GetRewardUseCase
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData
import jp.co.obnoto.mangapark.shared.result.Result
import jp.co.obnoto.mangapark.shared.usecase.coin.GetCoinUseCase
import jp.co.obnoto.mangapark.util.CoinDialogHelper
import jp.co.obnoto.mangapark.util.ErrorReporter
import jp.co.obnoto.mangapark.util.ads.tapjoy.RewardWallListener
import jp.co.obnoto.mangapark.util.ads.tapjoy.TapjoyRewardWallManager
import jp.co.obnoto.mangapark.util.ads.tapjoy.error.RewardWallError
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardManager
import proto.api.park.MovieReward

internal class LegacyTopPresenter(
    private val view: TopView,
    private val tracker: AnalyticsTracker,
    private val legacyBootRepository: LegacyMangaRepository,
    private val legacyHistoryRepository: LegacyHistoryRepository,
    private val movieRewardManager: MovieRewardManager,
    private val fetchAbTestZenwaTabNameUseCase: FetchAbTestZenwaTabNameUseCase,
    private val getRewardUseCase: GetRewardUseCase,
    private val tapjoyRewardWallManager: TapjoyRewardWallManager,
    private val getCoinUseCase: GetCoinUseCase
) : ViewModel(), TopPresenter, LifecycleObserver {

    private var topReady: Boolean = false

    private var pendingAction: DeepLink? = null

    private val disposables = h.d.v.a()

    private var topPage: TopPage? = null

    private fun reportCanceledMovieReward() {
        val request =
            ParkRequest.DidFinishMovieRewardRequest(MovieReward.MovieRewardStatus.CANCELED)
        legacyBootRepository.sendDidFinishMovieReward(request.status)
            .a(3L)
            .b(h.d.c0.b.b())
            .a(h.d.u.b.a.a())
            .a(h.d.x.d<h.d.v.b> { view.setLoading(true) })
            .a(h.d.x.a { view.setLoading(false) })
            .a(ResponseLogger, { throwable ->
                n.a.a.a("onError")
                val error = ApiError.ApiErrorMapper.map(throwable as h1)
                view.showRetryDialog(error, request)
            })
            .a(disposables)
    }

    private fun loadTopPageTitles() {
        val resources = (view as LegacyTopActivity).resources
        val topPageTitles = resources.getStringArray(R.array.top_page_titles)
        fetchAbTestZenwaTabNameUseCase.execute()
            .b(h.d.c0.b.b())
            .a(h.d.u.b.a.a())
            .a({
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
        getRewardUseCase.execute(movieRewardManager)
            .b(h.d.c0.b.b())
            .a(h.d.u.b.a.a())
            .a(h.d.x.d<h.d.v.b> { view.setLoading(true) })
            .a(h.d.x.a { view.setLoading(false) })
            .a({
                when (it) {
                    is GetRewardUseCase.RewardResult.Granted -> {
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
                n.a.a.a("onError")
                val error = ApiError.ApiErrorMapper.map(it as h1)
                val request =
                    ParkRequest.DidFinishMovieRewardRequest(MovieReward.MovieRewardStatus.VIEWED)
                view.showRetryDialog(error, request)
                topPage?.onMovieRewardFailed()
            })
            .a(disposables)
    }

    private fun loadLastReadIndex() {
        legacyHistoryRepository.fetchLastReadIndex()
            .b(h.d.c0.b.b())
            .a(h.d.u.b.a.a())
            .a({
                n.a.a.a("onSuccess")
                view.showResponseDialog(it)
            }, {
                n.a.a.a("onError")
                val error = ApiError.ApiErrorMapper.map(it as h1)
                val request = ParkRequest.GetIndexByLastReadRequest()
                view.showRetryDialog(error, request)
            })
            .a(disposables)
    }

    private fun showPendingAction() {
        val pendingAction = pendingAction ?: return
        if (pendingAction.consumed) {
            return
        }
        if (pendingAction is DeepLink.Zenwa) {
            showTapjoyRewardWall()
        } else {
            view.handleDeepLink(pendingAction)
        }
        pendingAction.consumed = true
    }

    private fun playMovieReward() {
        movieRewardManager.startRewardFlow()
            .b(h.d.c0.b.b())
            .a(h.d.u.b.a.a())
            .a(h.d.x.d<h.d.v.b> { view.showLoadingDialog() })
            .a(h.d.x.a { view.hideLoadingDialog() })
            .a({
                when (it) {
                    MovieRewardManager.RewardEvent.ON_AD_CLOSE_WITH_REWARD -> {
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
            .a(disposables)
    }

    private fun showTapjoyRewardWall() {
        tapjoyRewardWallManager.setListener(object : RewardWallListener {
            override fun onOpened() {
                view.setLoading(true)
            }

            override fun onLoaded() {
                view.setLoading(false)
            }

            override fun onError(reason: RewardWallError) {
                n.a.a.a("onError")
                view.setLoading(false)
            }
        })
    }

    override fun onPageLeft() {
        topPage?.hide()
        if (topReady) {
            view.hideReadLogFab()
        }
        view.hideSearchButton()
    }

    override fun refreshCoin() {
        val coinData = getCoinUseCase.execute()
        if (coinData is Result.Success) {
            view.showCoinInfo(coinData.value)
        } else if (coinData is Result.Failure) {
            view.showMessage(coinData.error.message)
        }
    }

    override fun onLastReadRequested() {
        loadLastReadIndex()
    }

    override fun onPageResumed() {
        topPage?.pauseAds()
        view.hideReadLogFab()
        view.hideSearchButton()
    }

    override fun onPageEntered() {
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

    override fun onTabChanged() {
        topPage?.pauseAds()
        view.showReadLogFab()
        view.showSearchButton()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        n.a.a.a("onDestroy")
        disposables.a()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        tapjoyRewardWallManager.stop()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        n.a.a.a("onStop")
        view.setLoading(false)
    }

    override fun onMovieRewardRequested() {
        topPage?.requestMovieReward()
        reportCanceledMovieReward()
    }

    override fun onCoinPurchaseRequested() {
        view.openSkyflag()
    }

    override fun onContentsHidden() {
        topPage?.pauseAds()
        view.hideReadLogFab()
        view.hideSearchButton()
    }

    override fun onSearchHidden() {
        topPage?.pauseAds()
        view.hideReadLogFab()
        view.hideSearchButton()
    }

    override fun onReadLogHidden() {
        topPage?.pauseAds()
        view.hideReadLogFab()
        view.hideSearchButton()
    }

    override fun onContentsRequested() {
        topPage?.showContents()
        view.hideReadLogFab()
    }

    override fun onIntentReceived(intent: Intent) {
        pendingAction = DeepLink.fromIntent(intent)
        showPendingAction()
    }

    override fun onCreate(intent: Intent) {
        pendingAction = DeepLink.fromIntent(intent)

        loadTopPageTitles()

        tracker.trackScreen(AnalyticsTracker.TrackerScreen.TOP)

        movieRewardManager.pollUntilAvailable { fetchMovieReward() }
    }

    override fun onRewardRequested() {
        topPage?.start()
        playMovieReward()
    }

    override fun onRewardCancelled() {
        movieRewardManager.cancel()
        topPage?.stop()
    }

    override fun onParkRequest(request: ParkRequest) {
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

    override fun onTopLoaded(top: HeaderViewData) {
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

    override fun onEvent(event: Event) {
        when (event.type) {
            EventType.UPDATE_DAY -> {
                view.showMangaSeriesUpdate(event.mangaSeriesUpdate)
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
