/*
 * Backs the manga tab of the top screen. Nothing loads until refresh is called. A successful
 * device registration then feeds the reward wall, the delegate's boot state and the header
 * LiveData, and on a non-refreshing load it can also open an announcement. Taps and events become
 * TopDelegateAction values passed to dispatch from the delegated TopViewModelDelegate. The state
 * LiveData is written both by the boot load and by a reward wall listener, so it can change after
 * a load's Done when the wall loads, fails or is dismissed.
 */
package jp.co.obnoto.mangapark.ui.top.manga

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.navigation.NavigationTarget
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.core.domain.usecase.RegisterDeviceUseCase
import jp.co.obnoto.mangapark.tracking.usecase.TrackScrollPositionUseCase
import jp.co.obnoto.mangapark.ui.top.TopDelegateAction
import jp.co.obnoto.mangapark.ui.top.TopTab
import jp.co.obnoto.mangapark.ui.top.TopViewModelDelegate
import jp.co.obnoto.mangapark.util.reward.tapjoy.RewardWallListener
import jp.co.obnoto.mangapark.util.reward.tapjoy.RewardWallUtils
import jp.co.obnoto.mangapark.util.reward.tapjoy.TapjoyRewardWallManager
import jp.co.obnoto.mangapark.util.reward.tapjoy.error.RewardWallError
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch
import timber.log.Timber

class MangaTopViewModel(
    private val delegate: TopViewModelDelegate,
    private val registerDeviceUseCase: RegisterDeviceUseCase,
    private val trackScrollPositionUseCase: TrackScrollPositionUseCase,
    private val rewardWallManager: TapjoyRewardWallManager
) : ViewModel(), LifecycleObserver, TopViewModelDelegate by delegate {

    private val mutableState = MutableLiveData<LoadingState>()
    val state: LiveData<LoadingState> = mutableState

    private val mutableHeader = MutableLiveData<HeaderViewData?>()
    val header: LiveData<HeaderViewData?> = mutableHeader

    private val mutableError = MutableLiveData<ApiError?>()
    val error: LiveData<ApiError?> = mutableError

    /**
     * Replaces the manager's listener so its callbacks drive state: dismissal posts IdleState,
     * while a load or an error both post Done.
     */
    private fun setupRewardWall() {
        rewardWallManager.setListener(object : RewardWallListener {
            override fun onDismissed() {
                mutableState.postValue(LoadingState.IdleState)
            }

            override fun onLoaded() {
                mutableState.postValue(LoadingState.Done)
            }

            override fun onError(reason: RewardWallError) {
                Timber.d("onError")
                mutableState.postValue(LoadingState.Done)
            }
        })
    }

    fun openRanking() {
        val action = TopDelegateAction.OpenRanking
        dispatch(action)
    }

    fun openHome() {
        val action = TopDelegateAction.OpenHome
        dispatch(action)
    }

    fun openGeneralTitles() {
        val action = TopDelegateAction.OpenTitleTarget(NavigationTarget.GENERAL)
        dispatch(action)
    }

    fun openNews() {
        val action = TopDelegateAction.OpenGeneralTitles
        dispatch(action)
    }

    private fun openRewardWall(url: String) {
        rewardWallManager.openRewardWall(url)
    }

    fun handleEvent(event: Event) {
        // UPDATE_DAY and ZENKAN switch to a top tab. Every other event type is handed over whole
        // as OpenEventAction.
        when (event.eventType) {
            EventType.UPDATE_DAY -> {
                // openUpdateDay is not declared in this class, so it comes from the delegate. It
                // is called before the SERIES_MANGA tab action is dispatched.
                openUpdateDay(event.updateDay)
                val action = TopDelegateAction.OpenTopTab(TopTab.SERIES_MANGA)
                dispatch(action)
            }

            EventType.ZENKAN -> {
                val action = TopDelegateAction.OpenTopTab(TopTab.ZENWA)
                dispatch(action)
            }

            else -> {
                // The trailing lambda installs the reward wall listener. It runs only if the
                // handler of this action invokes it.
                val action = TopDelegateAction.OpenEventAction(event) {
                    setupRewardWall()
                }
                dispatch(action)
            }
        }
    }

    fun openTitle(titleGenre: TitleGenre, titleId: Int) {
        val action = TopDelegateAction.OpenTitleGenre(titleGenre, titleId)
        dispatch(action)
    }

    /** The ranking of [titleGenre], from the ranking section's audience button. */
    fun openRankingItem(titleGenre: TitleGenre) {
        Timber.d("openRankingItem: %s", titleGenre)
        dispatch(TopDelegateAction.OpenGenreRanking(titleGenre))
    }

    fun openGenre(titleGenre: TitleGenre, genreId: Int) {
        val action = TopDelegateAction.OpenTitleGenre(titleGenre, genreId)
        dispatch(action)
    }

    /**
     * The year goes into the same Int argument that openTitle and openGenre fill with an id.
     */
    fun openGenreAt(titleGenre: TitleGenre, year: Int) {
        val action = TopDelegateAction.OpenTitleGenre(titleGenre, year)
        dispatch(action)
    }

    /**
     * With the default false, a load posts IdleState and may open an announcement. With true, it
     * posts LoadingStarted and skips the announcement.
     */
    fun refresh(refreshing: Boolean = false) {
        loadBootResponse(refreshing)
    }

    fun openTarget(target: NavigationTarget) {
        val action = TopDelegateAction.OpenTitleTarget(target)
        dispatch(action)
    }

    fun openEpisode(titleId: Int, fromNotification: Boolean) {
        val action = TopDelegateAction.OpenEpisode(titleId, fromNotification)
        dispatch(action)
    }

    private fun loadBootResponse(refreshing: Boolean) {
        mutableState.postValue(if (refreshing) LoadingState.LoadingStarted else LoadingState.IdleState)
        viewModelScope.launch {
            when (val response = registerDeviceUseCase.execute()) {
                is Result.Success -> {
                    val bootResponse = response.value
                    val url = bootResponse.rewardWallUrl
                    // The URL is stored in RewardWallUtils before the wall is opened with it.
                    RewardWallUtils.setUrl(url)
                    openRewardWall(url)
                    // setBootResponse comes from the delegate and receives the response before the
                    // header is built from it.
                    setBootResponse(bootResponse)
                    mutableHeader.postValue(HeaderViewData.from(bootResponse))

                    // The announcement is only shown when not refreshing.
                    if (!refreshing) {
                        if (bootResponse.hasAnnouncement()) {
                            val announcement = bootResponse.announcement
                            val action = TopDelegateAction.OpenAnnouncement(announcement)
                            dispatch(action)
                        }
                    }

                    // retryBoot is also a delegate member, and it runs after every successful
                    // load, whether or not it was a refresh.
                    retryBoot()
                    mutableError.postValue(null)
                }

                is Result.Failure -> {
                    // On failure only the error is posted, so the header keeps its previous value.
                    mutableError.postValue(response.error)
                }
            }

            // Posted after either branch. The reward wall listener may post another state later.
            mutableState.postValue(LoadingState.Done)
        }
    }

    fun trackScrollPosition(position: Int, offset: Int) {
        // Forwards the list position and offset unchanged to the tracking use case.
        trackScrollPositionUseCase.invoke(position, offset)
    }
}
