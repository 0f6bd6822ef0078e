/*
 * Presenter for the manga top screen: it passes page and tap callbacks straight to the view, and
 * runs the screen's data loading. On resume it stores the title id, fetches an advertising id on
 * the io scheduler, then requests boot data with that id or, on failure, without it. A successful
 * response becomes HeaderViewData, which is pushed to the view and to the page listener, along
 * with reward-wall URL tracking, coin display and URL opening. setListener must run before any
 * loading callback or boot result, and the subscriptions held in disposables are cancelled in
 * onPause.
 */
package jp.co.obnoto.mangapark.view.manga.top

import android.net.Uri
import android.os.Handler
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.common.launcher.IntentLauncher
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.navigation.NavigationTarget
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.domain.usecase.FetchAdvertisingIdUseCase
import jp.co.obnoto.mangapark.domain.usecase.FetchBoot2vUseCase
import jp.co.obnoto.mangapark.domain.usecase.TrackScrollPositionUseCase
import jp.co.obnoto.mangapark.util.coin.CoinNotifier
import jp.co.obnoto.mangapark.util.reward.tapjoy.RewardWallUtils
import jp.co.obnoto.mangapark.util.reward.tapjoy.TapjoyRewardWallManager
import jp.co.obnoto.mangapark.view.manga.top.LegacyMangaTopFragment.MangaTopPageListener
import timber.log.Timber

class LegacyMangaTopPresenter(
    private val view: MangaTopView,
    private val repositoryLegacy: LegacyMangaRepository,
    private val fetchAdvertisingIdUseCase: FetchAdvertisingIdUseCase,
    private val fetchBoot2vUseCase: FetchBoot2vUseCase,
    private val trackScrollPositionUseCase: TrackScrollPositionUseCase,
    private val tapjoyRewardWallManager: TapjoyRewardWallManager
) : LifecycleObserver, MangaTopPresenter {
    /**
     * Holds the advertising-id and viewer-recovery subscriptions; clear() in onPause cancels them
     * but leaves the container reusable, so the next onResume can add to it again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Set by beginLoading, reset by onLoadingEnd and endRefresh, and read by the delayed callback
     * in endRefresh to decide whether the refresh end is still current.
     */
    private var isLoading = false
    /**
     * Stays 0 until onResume; it is passed to HeaderViewData.fromResponse with every boot
     * response.
     */
    private var mangaId: Int = 0
    /**
     * Null until the first successful boot response; bindViewData returns early while it is null.
     */
    private var viewData: HeaderViewData? = null
    /**
     * Lateinit: beginLoading, onLoadingEnd, the endRefresh callback or a boot result arriving
     * before setListener throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: MangaTopPageListener

    override fun onViewRecoveryPrompt() {
        fetchViewerRecovery()
    }

    override fun onFirstSectionChanged(position: Int, smoothScroll: Boolean) {
        view.setCurrentPosition(position, smoothScroll, false)
    }

    override fun onEvent(event: Event) {
        view.openEvent(event)
    }

    override fun onBannerEventTapped(event: Event) {
        view.openEvent(event)
    }

    override fun onPickupEventTapped(event: Event) {
        view.openEvent(event)
    }

    override fun onCampaignEventTapped(event: Event) {
        view.openEvent(event)
    }

    override fun onSpecialEventTapped(event: Event) {
        view.openEvent(event)
    }

    override fun onNotice() {
        view.openNotice()
    }

    override fun onMore() {
        view.openMore()
    }

    override fun onGeneralNavigate() {
        view.navigate(NavigationTarget.GENERAL)
    }

    override fun onNavigate(target: NavigationTarget) {
        view.navigate(target)
    }

    override fun onMangaTabSelected(index: Int) {
        view.showTab(TitleGenre.MANGA, index)
    }

    override fun onGenreSelected(titleGenre: TitleGenre, index: Int) {
        view.showTab(titleGenre, index)
    }

    override fun onRankingGenreSelected(titleGenre: TitleGenre, index: Int) {
        view.showTab(titleGenre, index)
    }

    override fun onGenreMoreTapped(titleGenre: TitleGenre, index: Int) {
        view.showTab(titleGenre, index)
    }

    /**
     * Every viewer-recovery callback, whatever its name, runs the same fetchViewerRecovery
     * request.
     */
    override fun onViewerRecoveryResume() {
        fetchViewerRecovery()
    }

    override fun onViewerRecoveryRestart() {
        fetchViewerRecovery()
    }

    override fun onViewerRecoveryEnd() {
        fetchViewerRecovery()
    }

    override fun onViewerRecoveryRetry() {
        fetchViewerRecovery()
    }

    override fun onViewerRecoveryRequested() {
        fetchViewerRecovery()
    }

    override fun onViewerRecoveryConfirmed() {
        fetchViewerRecovery()
    }

    override fun onEmptyRetry() {
        view.retrySection()
    }

    override fun onScrollPositionChanged(position: Int, offset: Int) {
        trackScrollPositionUseCase.track(position, offset)
    }

    override fun onSectionChanged(position: Int, smoothScroll: Boolean, forceScroll: Boolean) {
        view.setCurrentPosition(position, smoothScroll, forceScroll)
    }

    override fun onPageSelected(position: Int, offset: Int) {
        view.scrollListTo(position, offset)
    }

    override fun onTitleTapped(first: Int, second: Int) {
        view.openTitle(first, second)
    }

    override fun onEpisodeTapped(first: Int, second: Int) {
        view.openEpisode(first, second)
    }

    override fun onRankingTapped(first: Int, second: Int) {
        view.openRanking(first, second)
    }

    override fun onFeatureTapped(first: Int, second: Int) {
        view.openFeature(first, second)
    }

    override fun onLinkTapped(uri: Uri) {
        view.openLink(uri)
    }

    override fun onShareTapped(subject: String, uri: String) {
        view.share(subject, uri)
    }

    override fun beginLoading() {
        isLoading = true
        listener.beginLoading()
    }

    override fun onLoadingEnd() {
        isLoading = false
        listener.endLoading()
    }

    override fun setListener(listener: MangaTopPageListener) {
        this.listener = listener
    }

    /**
     * mangaId is stored before the fetch chain starts, so the boot response that follows is built
     * with the current title id.
     */
    override fun onResume(titleId: Int) {
        Timber.d("onViewCreated")
        mangaId = titleId
        fetchAdvertisingId()
    }

    /**
     * Loading UI is hidden before the subscriptions are cleared, so no indicator stays visible
     * after the requests are cancelled.
     */
    override fun onPause() {
        Timber.d("onStop")
        view.showLoadingIndicator(false)
        view.removeLoading()
        if (!disposables.isDisposed) {
            disposables.clear()
        }
    }

    /**
     * A pull-to-refresh sends a boot request without an advertising id and with isRefresh true, so
     * the view's loading UI is shown and removed around it.
     */
    override fun onRefresh() {
        fetchBoot2v(ParkRequest.BootRequest(), true)
    }

    /**
     * Example: if beginLoading runs 1000 ms after this call, isLoading is true when the 3000 ms
     * callback fires and listener.endRefresh is skipped.
     */
    override fun endRefresh() {
        isLoading = false
        // Notify the listener after a delay unless loading has started again meanwhile.
        Handler().postDelayed({
            if (!isLoading) {
                listener.endRefresh()
            }
        }, 3000)
    }

    /**
     * Both outcomes lead to a boot request; if the id lookup fails, the request is sent without an
     * id. isRefresh is false, so no loading view is shown.
     */
    private fun fetchAdvertisingId() {
        fetchAdvertisingIdUseCase.execute()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    Timber.d("onSuccess: $it")
                    fetchBoot2v(ParkRequest.BootRequest(it), false)
                },
                onError = {
                    Timber.d("onError: ${it.message}")
                    fetchBoot2v(ParkRequest.BootRequest(), false)
                }
            )
            .addTo(disposables)
    }

    /**
     * Retries are chosen by request type: the cancel request from the viewer-recovery alert reruns
     * that fetch, and a boot request is resent as a refresh without an advertising id. Any other
     * ParkRequest is ignored.
     */
    override fun onRetryRefresh(request: ParkRequest) {
        if (request is ParkRequest.ViewerRecoveryCancelRequest) {
            fetchViewerRecovery()
        } else if (request is ParkRequest.BootRequest) {
            fetchBoot2v(ParkRequest.BootRequest(), true)
        }
    }

    /**
     * doFinally runs after success, error or disposal, so the refresh loading view is always
     * removed after it was shown. The failed bootRequest is handed to the error alert, so a retry
     * can come back through onRetryRefresh.
     */
    private fun fetchBoot2v(bootRequest: ParkRequest.BootRequest, isRefresh: Boolean) {
        fetchBoot2vUseCase.execute(bootRequest.params())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading(isRefresh) }
            .doFinally { hideProgress(isRefresh) }
            .subscribeBy(
                onSuccess = {
                    Timber.d("onSuccess")
                    viewData = HeaderViewData.fromResponse(it, mangaId)
                    bindViewData()
                },
                onError = {
                    Timber.d("onError :$it")
                    view.showBootErrorAlert(ApiError.ApiErrorMapper.fromException(it as? StatusRuntimeException ?: Status.fromThrowable(it).asRuntimeException()), bootRequest)
                }
            )
    }

    /**
     * The success value is ignored; only the loading indicator and errors are handled. The alert
     * carries a ViewerRecoveryCancelRequest, which onRetryRefresh maps back to this method.
     */
    fun fetchViewerRecovery() {
        repositoryLegacy.viewerRecovery()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.showLoadingIndicator(true) }
            .doFinally { view.showLoadingIndicator(false) }
            .subscribeBy(
                onSuccess = {},
                onError = {
                    view.showErrorAlert(ApiError.ApiErrorMapper.fromException(it as? StatusRuntimeException ?: Status.fromThrowable(it).asRuntimeException()),
                        ParkRequest.ViewerRecoveryCancelRequest()
                    )
                }
            )
            .addTo(disposables)
    }

    /**
     * Only refreshes show the view's loading state; the first load after resume does not.
     */
    private fun showLoading(isRefresh: Boolean) {
        if (isRefresh) {
            view.showLoading()
        }
    }

    private fun hideProgress(isRefresh: Boolean) {
        if (isRefresh) {
            view.removeLoading()
        }
    }

    /**
     * The response URL is saved and passed to the reward-wall manager before anything is shown.
     * The view and listener are then bound, and coins and the URL open last.
     */
    private fun bindViewData() {
        val viewData: HeaderViewData = viewData ?: return
        val url: String = viewData.url
        RewardWallUtils.saveUrl(url)
        trackReward(url)
        view.setViewData(viewData)
        listener.displayViewData()
        listener.setViewData(viewData)
        notifyRewardCoins(viewData.notifyOnResponse)
        // This cast, and those in openUrl and notifyRewardCoins, require view to be a
        // LegacyMangaTopFragment; any other MangaTopView makes it throw ClassCastException.
        showCoin(view as LegacyMangaTopFragment, viewData.coin)
        openUrl(viewData.url)
    }

    private fun showCoin(fragment: Fragment, coin: Coin) {
        CoinNotifier.show(coin, fragment)
    }

    private fun openUrl(url: String) {
        // A fragment that is not attached has no context, so the URL is silently not opened.
        val context = (view as LegacyMangaTopFragment).context ?: return
        IntentLauncher.openUrl(context, url)
    }

    /**
     * The reward notification is only shown when the response sets notifyOnResponse and the
     * fragment still has a context.
     */
    private fun notifyRewardCoins(notify: Boolean) {
        if (!notify) {
            return
        }
        val context = (view as LegacyMangaTopFragment).context ?: return
        IntentLauncher.showRewardNotification(context)
    }

    private fun trackReward(s: String) {
        tapjoyRewardWallManager.setUrl(s)
    }
}
