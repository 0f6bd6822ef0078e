/*
 * Drives the home screen from two lifecycle hooks plus calls from the view. onCreate may first
 * report a finished reward ad, then loads the A/B home config and the top data. Results come out
 * through three LiveData streams: loadStatus for progress, homeState for screen data, and
 * specialEvents for one-shot UI actions. Most click handlers only emit a HomeEvent for the view to
 * act on. Reward ads run on two paths: onAppStart starts collecting the ad client's events, and
 * the load functions start showing an ad and keep its Job. When an ad closes with a reward, the
 * viewed status is reported and the local reward count drops by one.
 */
package jp.co.obnoto.mangapark.ui.top.home

import ads.AdEvent
import ads.MovieRewardClient
import adsexception.MaxAdLoadFailedException
import android.app.Activity
import android.content.Intent
import androidx.core.net.toUri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import apiresult.ApiResult
import apiresult.getOrNull
import attribution.AttributionParser
import deeplink.DeepLink
import deeplinkstore.GetAndClearDeepLinkUseCase
import deeplinkstore.SaveDeepLinkUseCase
import entity.ApiError
import entity.AttributionType
import entity.BannerColor
import entity.MovieRewardStatus
import entity.Popup
import intents.IntentUris
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.Event
import jp.co.obnoto.mangapark.model.EventType
import jp.co.obnoto.mangapark.model.TitleGenre
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import logging.Logger
import maintenance.GetMaintenanceUseCase
import navigation.HomeNavigator
import navigation.Navigation
import scrolltracking.TrackScrollPositionUseCase
import search.SearchCategory
import tracking.AnalyticsEvent
import tracking.ClickEvent
import tracking.Tracker
import uievent.LoadStatus
import uievent.SpecialEvent
import usecase.CancelViewerRecoveryUseCase
import usecase.GetDidFinishMovieRewardUseCase
import usecase.GetHomeConfigForABTestUseCase
import usecase.GetShowFlagForPushNotificationAppealAlertUseCase
import usecase.GetTopUseCase
import usecase.SaveShowFlagForPushNotificationAppealAlertUseCase
import usertracking.TrackUserIdUseCase
import viewer.ViewerState

/**
 * HomeNavigator is implemented by forwarding to delegate, so unqualified navigation calls below
 * such as openTab, showDialog and openSearch resolve to members of that interface.
 */
class HomeViewModel(
    private val delegate: HomeNavigator,
    private val getTopUseCase: GetTopUseCase,
    private val trackScrollPositionUseCase: TrackScrollPositionUseCase,
    private val tracker2: Tracker,
    private val getMaintenanceUseCase: GetMaintenanceUseCase,
    private val trackUserIdUseCase: TrackUserIdUseCase,
    private val getAndClearDeepLinkUseCase: GetAndClearDeepLinkUseCase,
    private val getDidFinishMovieRewardUseCase: GetDidFinishMovieRewardUseCase,
    private val getShowFlagForPushNotificationAppealAlert:
    GetShowFlagForPushNotificationAppealAlertUseCase,
    private val saveShowFlagForPushNotificationAppealAlertUseCase:
    SaveShowFlagForPushNotificationAppealAlertUseCase,
    private val saveDeepLinkUseCase: SaveDeepLinkUseCase,
    private val cancelViewerRecoveryUseCase: CancelViewerRecoveryUseCase,
    private val movieRewardClient: MovieRewardClient,
    private val getHomeConfigForABTestUseCase: GetHomeConfigForABTestUseCase,
) : ViewModel(), DefaultLifecycleObserver, HomeNavigator by delegate {

    /**
     * Moves between Loading or Refreshing and Loaded. It is written from several coroutines, so
     * overlapping loads can show Loaded while another is still running.
     */
    private val loadStatusLiveData = MutableLiveData<LoadStatus>()
    val loadStatus = loadStatusLiveData as LiveData<LoadStatus>

    /**
     * Set only after a successful normal load, a plain failure, or a reward update. Popup,
     * recovery and maintenance outcomes leave the previous value in place.
     */
    private val homeStateLiveData = MutableLiveData<HomeState>()
    val homeState = homeStateLiveData as LiveData<HomeState>

    /**
     * Each HomeEvent is wrapped in SpecialEvent so the observer can treat it as a one-shot action
     * rather than state.
     */
    private val specialEventLiveData = MutableLiveData<SpecialEvent<HomeEvent>>()
    val specialEvents: LiveData<SpecialEvent<HomeEvent>> = specialEventLiveData

    /**
     * Holds the most recent ad-showing coroutine. loadRewardAdIfIdle checks it so a second ad is
     * not started while one is active.
     */
    private var job: Job? = null

    /**
     * markRewardViewed and loadHome each launch their own coroutine. The decrement in
     * markRewardViewed only applies if homeState already holds a successful state when its network
     * call returns.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        if (movieRewardClient.isEnabled())
            markRewardViewed()
        loadHome(false)
    }

    /**
     * Screen tracking runs on every resume, so returning from another screen counts as a new home
     * view.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        tracker2.screen(AnalyticsEvent.ScreenHome)
    }

    /**
     * Shows the push-notification appeal at most once. The stored flag is cleared right after the
     * event is emitted, so later loads skip it.
     */
    private fun checkPushNotificationAppeal() {
        val flag = getShowFlagForPushNotificationAppealAlert.execute()
        if (flag) {
            specialEventLiveData.value = SpecialEvent(HomeEvent.ShowPushNotificationAppeal)
            saveShowFlagForPushNotificationAppealAlertUseCase(false)
        }
    }

    /**
     * Runs on the view model scope: the A/B config call finishes first, then the top call. A
     * failed or missing config never blocks the load; every field falls back to a default.
     */
    private fun loadHome(isRefresh: Boolean) {
        // postValue is used here, so the status change is queued to the main thread rather than
        // seen synchronously.
        loadStatusLiveData.postValue(if (isRefresh) LoadStatus.Refreshing else LoadStatus.Loading)

        viewModelScope.launch {
            val flagResult = getHomeConfigForABTestUseCase()

            val flagConfig = flagResult.getOrNull()
            val isFlagA = flagConfig?.isFlagA == true
            val isFlagB = flagConfig?.isFlagB == true
            val rewardId = flagConfig?.rewardId
            val isFlagC = flagConfig?.isFlagC == true
            val bannerColor = flagConfig?.bannerColor ?: BannerColor.WHITE
            // Defaults to 6 when the config or its count is absent. For example, a count of 3
            // yields rewardCount 3.
            val rewardCount = flagConfig?.count?.toInt() ?: 6

            when (val result = getTopUseCase()) {
                is ApiResult.Success -> {
                    val viewerState = ViewerState.from(result.value)
                    onHomeLoaded()
                    // Branches are checked in order: a popup wins over recovery, and recovery wins
                    // over the normal path. Only the normal path consumes the stored deep link and
                    // publishes homeState.
                    when {
                        viewerState.hasPopup -> viewerState.popup?.let {
                            showPopup(it)
                        }
                        viewerState.needsRecovery -> {
                            specialEventLiveData.value =
                                SpecialEvent(HomeEvent.ShowViewerRecovery)
                        }
                        else -> {
                            // getAndClear removes the stored link, so it is acted on once.
                            // Tab-type links navigate directly, other parsed links go to the view,
                            // and a link that DeepLink.from cannot parse is dropped.
                            getAndClearDeepLinkUseCase()?.let {
                                when (val deepLink = DeepLink.from(it)) {
                                    is DeepLink.Home -> openHome()
                                    is DeepLink.Search -> openSearch()
                                    is DeepLink.Library -> openLibrary()
                                    is DeepLink.Ranking -> openRanking()
                                    is DeepLink.Account -> openMenu()
                                    else -> if (deepLink != null) {
                                        specialEventLiveData.value =
                                            SpecialEvent(HomeEvent.OpenDeepLink(deepLink))
                                    }
                                }
                            }

                            // The A/B values are copied into the state here, so a config change
                            // takes effect only on the next load.
                            homeStateLiveData.value = HomeState(
                                result = ApiResult.Success(viewerState),
                                isFlagA = isFlagA,
                                isFlagB = isFlagB,
                                rewardId = rewardId,
                                isFlagC = isFlagC,
                                bannerColor = bannerColor,
                                rewardCount = rewardCount,
                            )

                            // The popup message is skipped on pull-to-refresh so the user does not
                            // see it again on every refresh.
                            if (!isRefresh) {
                                result.value.popup?.let {
                                    specialEventLiveData.value =
                                        SpecialEvent(HomeEvent.ShowPopupMessage(it))
                                }
                            }
                            checkPushNotificationAppeal()
                        }
                    }
                    // Runs after every successful top call, whichever branch was taken.
                    trackUserIdUseCase()
                    loadStatusLiveData.postValue(LoadStatus.Loaded)
                }
                is ApiResult.Failure -> {
                    // A maintenance error fetches account info instead of publishing a failure.
                    // homeState keeps its previous value in that case.
                    when (result.error) {
                        is ApiError.Maintenance -> loadViewerState()
                        else -> homeStateLiveData.value = HomeState(
                            result = ApiResult.Failure(result.error)
                        )
                    }
                    loadStatusLiveData.postValue(LoadStatus.Loaded)
                }
            }
        }
    }

    /**
     * On failure, the retry action calls this function again, so each retry is a fresh request
     * with its own error event.
     */
    fun cancelRecovery() {
        viewModelScope.launch {
            when (val result = cancelViewerRecoveryUseCase()) {
                is ApiResult.Success -> Unit
                is ApiResult.Failure -> specialEventLiveData.postValue(
                    SpecialEvent(
                        HomeEvent.ShowRetryableError(
                            error = result.error
                        ) { cancelRecovery() }
                    )
                )
            }
        }
    }

    /**
     * Reports the reward as viewed. If the server still marks the reward visible, an error is
     * shown; otherwise the local count drops by one. Loaded is set in both outcomes.
     */
    private fun markRewardViewed() {
        viewModelScope.launch {
            loadStatusLiveData.value = LoadStatus.Loading

            when (val result = getDidFinishMovieRewardUseCase(MovieRewardStatus.VIEWED)) {

                is ApiResult.Success -> {
                    if (result.value.isVisible) {
                        specialEventLiveData.value =
                            SpecialEvent(HomeEvent.ShowErrorMessage(R.string.failed_to_dismiss_ad))
                    } else {
                        // count を 1 減らす
                        decrementMovieRewardCount()
                    }
                }
                is ApiResult.Failure -> {
                    specialEventLiveData.value = SpecialEvent(
                        HomeEvent.ShowRetryableError(
                            result.error
                        ) { markRewardViewed() }
                    )
                }
            }
            loadStatusLiveData.value = LoadStatus.Loaded
        }
    }

    /**
     * Success needs no UI change. Failure offers a retry that repeats the same CANCELED report.
     */
    fun updateRewardCanceled() {
        viewModelScope.launch {
            when (val result = getDidFinishMovieRewardUseCase(MovieRewardStatus.CANCELED)) {
                is ApiResult.Success -> Unit
                is ApiResult.Failure ->
                    specialEventLiveData.setValue(
                        SpecialEvent(
                            HomeEvent.ShowRetryableError(
                                result.error
                            ) { updateRewardCanceled() }
                        )
                    )
            }
        }
    }

    /**
     * Suspends inside loadHome's coroutine, so Loaded is posted only after this finishes. A
     * failure still emits the event, with null id and name.
     */
    private suspend fun loadViewerState() {
        when (val result = getMaintenanceUseCase()) {
            is ApiResult.Success -> result.value.let {
                specialEventLiveData.value =
                    SpecialEvent(HomeEvent.ShowAccountInfo(it.userId, it.name))
            }
            is ApiResult.Failure ->
                specialEventLiveData.value =
                    SpecialEvent(HomeEvent.ShowAccountInfo(null, null))
        }
    }

    /**
     * Positions are passed through unchanged. Any range checks belong to the use case.
     */
    fun trackScroll(firstVisibleItemPosition: Int, lastVisibleItemPosition: Int) {
        trackScrollPositionUseCase.track(firstVisibleItemPosition, lastVisibleItemPosition)
    }

    fun onClickCampaign() {
        specialEventLiveData.value = SpecialEvent(HomeEvent.ShowCampaign)
    }

    fun onClickNotification() {
        specialEventLiveData.value = SpecialEvent(HomeEvent.ShowNotification)
    }

    fun onClickAppeal() {
        specialEventLiveData.value = SpecialEvent(HomeEvent.ShowAppeal)
    }

    /**
     * UPDATE_DAY and READ_HISTORY are handled through navigator calls; every other type is handed
     * to the view.
     */
    fun onEvent(event: Event) {
        when (event.type) {
            EventType.UPDATE_DAY -> showDialog(event.dialog)
            EventType.READ_HISTORY -> openTab(Navigation.Tab.HISTORY)
            else -> specialEventLiveData.value = SpecialEvent(HomeEvent.ShowEvent(event))
        }
    }

    fun onSettingsClick() {
        specialEventLiveData.value = SpecialEvent(HomeEvent.ShowSettings)
        tracker2.track(ClickEvent.OpenSettings)
    }

    fun onMenuOpened() {
        specialEventLiveData.value = SpecialEvent(HomeEvent.ShowMenu)
    }

    fun onTopClick() {
        specialEventLiveData.value = SpecialEvent(HomeEvent.ShowTop)
    }

    fun onTitleDetailClick(titleId: Int) {
        specialEventLiveData.value = SpecialEvent(HomeEvent.ShowTitleDetail(titleId))
    }

    /**
     * Unlike onGenreTitleClick, this covers NOVEL as well; see showGenreTitle.
     */
    fun onGenreClick(titleGenre: TitleGenre, targetId: Int) {
        showGenreTitle(titleGenre, targetId)
    }

    /**
     * Only MANGA and LAB emit an event; every other genre is ignored.
     */
    fun onGenreTitleClick(targetId: Int, titleGenre: TitleGenre) {
        when (titleGenre) {
            TitleGenre.MANGA ->
                specialEventLiveData.value = SpecialEvent(HomeEvent.ShowMangaGenre(targetId))
            TitleGenre.LAB ->
                specialEventLiveData.value = SpecialEvent(HomeEvent.ShowLabTitle(targetId))
            else -> Unit
        }
    }

    fun onLabTitleClick(targetId: Int) {
        specialEventLiveData.value = SpecialEvent(HomeEvent.ShowLabTitle(targetId))
    }

    /**
     * Only RADIO and VOICE_DRAMA emit an event; other genres are ignored.
     */
    fun onRadioOrVoiceDramaClick(titleGenre: TitleGenre, targetId: Int) {
        when (titleGenre) {
            TitleGenre.RADIO ->
                specialEventLiveData.value = SpecialEvent(HomeEvent.ShowRadioTitle(targetId))
            TitleGenre.VOICE_DRAMA ->
                specialEventLiveData.value = SpecialEvent(HomeEvent.ShowVoiceDramaTitle(targetId))
            else -> Unit
        }
    }

    /**
     * Popup types other than the four handled below do nothing.
     */
    fun onPopupClick(popup: Popup) {
        when (popup.type) {
            Popup.Type.WEBVIEW -> {
                specialEventLiveData.value =
                    SpecialEvent(HomeEvent.OpenWebView(popup.title, popup.url))
            }
            Popup.Type.BROWSER -> {
                specialEventLiveData.value =
                    SpecialEvent(HomeEvent.OpenBrowser(popup.url.toUri()))
            }
            // Chapter popups route by genre. Most events carry both titleId and chapterId.
            Popup.Type.CHAPTER -> {
                when (popup.genre) {
                    TitleGenre.RADIO -> {
                        specialEventLiveData.value = SpecialEvent(
                            HomeEvent.ShowRadioChapter(popup.titleId, popup.chapterId)
                        )
                    }
                    TitleGenre.VOICE_DRAMA -> {
                        specialEventLiveData.value = SpecialEvent(
                            HomeEvent.ShowVoiceDramaChapter(popup.titleId, popup.chapterId)
                        )
                    }
                    TitleGenre.MANGA -> {
                        specialEventLiveData.value = SpecialEvent(
                            HomeEvent.ShowMangaChapter(popup.titleId, popup.chapterId)
                        )
                    }
                    TitleGenre.LAB -> {
                        specialEventLiveData.value = SpecialEvent(
                            HomeEvent.ShowLabChapter(popup.titleId, popup.chapterId)
                        )
                    }
                    TitleGenre.NOVEL -> {
                        specialEventLiveData.value = SpecialEvent(
                            HomeEvent.ShowNovelChapter(popup.titleId, popup.chapterId)
                        )
                    }
                    // COMIC and MAGAZINE events receive chapterId and isFlag but no titleId.
                    TitleGenre.COMIC -> {
                        specialEventLiveData.value = SpecialEvent(
                            HomeEvent.ShowComicChapter(popup.chapterId, popup.isFlag)
                        )
                    }
                    TitleGenre.MAGAZINE -> {
                        specialEventLiveData.value = SpecialEvent(
                            HomeEvent.ShowMagazineChapter(popup.chapterId, popup.isFlag)
                        )
                    }
                    else -> Unit
                }
            }
            // url is parsed with toUri, so the view receives a Uri to open for the update.
            Popup.Type.FORCE_UPDATE -> {
                specialEventLiveData.value =
                    SpecialEvent(HomeEvent.ForceUpdate(popup.url.toUri()))
            }
            else -> Unit
        }
    }

    fun onSearchGeneralClick() {
        specialEventLiveData.value =
            SpecialEvent(HomeEvent.ShowSearchCategory(SearchCategory.GENERAL))
    }

    fun onSearchCategoryClick(target: SearchCategory) {
        specialEventLiveData.value = SpecialEvent(HomeEvent.ShowSearchCategory(target))
    }

    fun onSearchClick() {
        specialEventLiveData.value = SpecialEvent(HomeEvent.ShowSearch)
    }

    /**
     * With the default false, the status shows Loading and the first-load popup message can appear
     * again.
     */
    fun reloadHome(isRefresh: Boolean = false) {
        loadHome(isRefresh)
    }

    /**
     * Each genre is named explicitly; COMIC, MAGAZINE, RADIO and VOICE_DRAMA map to nothing.
     */
    private fun showGenreTitle(titleGenre: TitleGenre, targetId: Int) {
        when (titleGenre) {
            TitleGenre.NOVEL -> {
                specialEventLiveData.value = SpecialEvent(HomeEvent.ShowNovelGenre(targetId))
            }
            TitleGenre.MANGA -> {
                specialEventLiveData.value = SpecialEvent(HomeEvent.ShowMangaGenre(targetId))
            }
            TitleGenre.COMIC -> Unit
            TitleGenre.LAB -> {
                specialEventLiveData.value = SpecialEvent(HomeEvent.ShowLabTitle(targetId))
            }
            TitleGenre.MAGAZINE -> Unit
            TitleGenre.RADIO -> Unit
            TitleGenre.VOICE_DRAMA -> Unit
        }
    }

    /**
     * Each call launches another collector on the ad event flow. Calling it twice would make one
     * reward trigger markRewardViewed twice.
     */
    fun onAppStart(activity: Activity) {
        tracker2.track(ClickEvent.StartReading)
        observeRewardAds(activity)
    }

    /**
     * job is null before the first ad, so the first call always loads one.
     */
    fun loadRewardAdIfIdle(activity: Activity) {
        if (job?.isActive == true) return
        loadRewardAd(activity)
    }

    /**
     * Starts an ad unconditionally and replaces job, so an earlier ad coroutine is no longer
     * tracked.
     */
    fun onAppActivityStart(activity: Activity) {
        loadRewardAd(activity)
    }

    /**
     * Re-fetches the top data only to refresh the reward. Loaded is set whether or not the call
     * succeeds.
     */
    fun fetchMovieReward() {
        viewModelScope.launch {
            loadStatusLiveData.value = LoadStatus.Loading

            when (val result = getTopUseCase()) {
                is ApiResult.Success -> {
                    // Keeps every other field of the current viewer state. Only when there is no
                    // successful state yet is the whole new state used.
                    val reward = ViewerState.from(result.value).reward
                    // keep the current viewer state and only replace its reward
                    val viewerState = homeStateLiveData.value?.result?.getOrNull()
                        ?.copy(reward = reward)
                        ?: ViewerState.from(result.value)
                    homeStateLiveData.value =
                        homeState.value?.copy(result = ApiResult.Success(viewerState))
                }
                is ApiResult.Failure -> Unit
            }

            loadStatusLiveData.value = LoadStatus.Loaded

            // Reads the reward after the update, so a failed fetch still shows the previously
            // known reward, and a missing reward shows nothing.
            homeStateLiveData.value?.reward?.also {
                specialEventLiveData.value = SpecialEvent(HomeEvent.ShowMovieReward(it))
            }
        }
    }

    /**
     * Works on local state only, with no server call. For example, a reward count of 3 becomes 2.
     * Any missing piece of state makes it return without changes.
     */
    private fun decrementMovieRewardCount() {
        val state = homeStateLiveData.value ?: return
        val reward = state.reward ?: return
        val result = state.result ?: return
        val viewerState = result.getOrNull() ?: return

        val newState =
            viewerState.copy(
                reward = reward.copy(
                    count = reward.count - 1
                )
            )

        homeStateLiveData.value = state.copy(result = ApiResult.Success(newState))
    }

    /**
     * catch handles every upstream exception and ends the flow, but only MaxAdLoadFailedException
     * produces a log line and an error message. After any error, no more ad events arrive until
     * observeRewardAds is called again.
     */
    private fun observeRewardAds(activity: Activity) {
        viewModelScope.launch {
            movieRewardClient.rewardAds(activity, "YOUR_AD_UNIT_ID")
                .catch { e ->
                    if (e is MaxAdLoadFailedException) {
                        Logger.log("MaxAdLoadFailedException")
                        specialEventLiveData.value =
                            SpecialEvent(HomeEvent.ShowErrorMessage(R.string.failed_to_auth))
                    }
                }.collect { adEvent ->
                    when (adEvent) {
                        // Only a close that granted a reward reaches the server report; all other
                        // ad events are ignored.
                        AdEvent.ON_AD_CLOSE_WITH_REWARD -> {
                            Logger.log("ON_AD_CLOSE_WITH_REWARD")
                            markRewardViewed()
                        }
                        else -> Unit
                    }
                }
        }
    }

    /**
     * The Job is kept so loadRewardAdIfIdle can tell whether this ad is still running.
     */
    private fun loadRewardAd(activity: Activity) {
        job = viewModelScope.launch {
            movieRewardClient.showRewardAd(activity, "YOUR_AD_UNIT_ID")
        }
    }

    private fun showPopup(popup: Popup) {
        specialEventLiveData.value = SpecialEvent(HomeEvent.ShowPopup(popup))
    }

    /**
     * Tracks where the app was opened from, then stores the intent's URI. The stored link is
     * picked up and cleared by the next successful loadHome that reaches the normal path.
     */
    fun handleDeepLinkIntent(intent: Intent) {
        AttributionParser.parse(intent)?.let {
            // For example, a notification launch is tracked as "push". NONE and a missing value
            // are both tracked as empty strings.
            val source = when (it.type) {
                AttributionType.APP_ICON -> "organic"
                AttributionType.NOTIFICATION -> "push"
                AttributionType.DEEP_LINK -> "url_scheme"
                AttributionType.FIREBASE_DYNAMIC_LINKS -> "fdl"
                AttributionType.NONE -> ""
            }
            tracker2.track(ClickEvent.Source(source, it.value ?: ""))
        }
        viewModelScope.launch {
            // Intents without a URI only get tracked; nothing is stored for them.
            val uri = IntentUris.getUri(intent) ?: return@launch
            saveDeepLinkUseCase(uri)
        }
    }
}
