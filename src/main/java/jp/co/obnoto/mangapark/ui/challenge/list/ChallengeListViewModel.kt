/*
 * Keeps the challenge list screen's data in three LiveData streams: load status, the loaded
 * ChallengeListState, and events wrapped in SpecialEvent for the view to act on. The list is
 * reloaded on each onResume and on refresh. The click handlers called by the controller look at a
 * challenge's status to decide whether to open content, emit an event or claim the incentive. A
 * successful claim reloads the list. A failed one emits an event carrying the error, with a retry
 * callback attached to it.
 */
package jp.co.obnoto.mangapark.ui.challenge.list

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.model.RewardTargetType
import jp.co.obnoto.mangapark.data.model.TitleGenre
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.Tracker
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.core.common.ApiResult

class ChallengeListViewModel(
    private val getChallengeListUseCase: GetChallengeListUseCase,
    private val receiveChallengeIncentiveUseCase: ReceiveChallengeIncentiveUseCase,
    private val tracker2: Tracker
) : ViewModel(), DefaultLifecycleObserver {

    private val _loadStatus = MutableLiveData<LoadStatus>()
    val loadStatus: LiveData<LoadStatus> = _loadStatus
    private val _state = MutableLiveData<ChallengeListState>()
    val state: LiveData<ChallengeListState> = _state
    private val _event = MutableLiveData<SpecialEvent<ChallengeListEvent>>()
    val event: LiveData<SpecialEvent<ChallengeListEvent>> = _event

    private fun loadChallenges(isLoading: Boolean) {
        // With isLoading false, Idle is posted instead of Loading, so resume and the default
        // refresh show no loading state.
        _loadStatus.postValue(if (isLoading) LoadStatus.Loading else LoadStatus.Idle)
        viewModelScope.launch {
            // Here the state is set with setValue, which needs the main thread. That holds because
            // viewModelScope runs on the main dispatcher. The status updates around it use
            // postValue.
            _state.value = getChallengeListUseCase.execute()
            _loadStatus.postValue(LoadStatus.Loaded)
        }
    }

    private fun receiveIncentive(isLoading: Boolean, challengeId: Int) {
        _loadStatus.postValue(if (isLoading) LoadStatus.Loading else LoadStatus.Idle)
        viewModelScope.launch {
            when (val result = receiveChallengeIncentiveUseCase.execute(challengeId = challengeId)) {
                is ApiResult.ApiResultSuccess -> loadChallenges(false)
                is ApiResult.ApiResultFailure -> {
                    result.error.apply {
                        // Retrying claims the same challengeId again, without the Loading status.
                        onRetry {
                            receiveIncentive(isLoading = false, challengeId = challengeId)
                        }
                        // The error object itself travels in the event, so whoever handles it can
                        // show it and trigger the retry registered above.
                        _event.postValue(
                            SpecialEvent(ChallengeListEvent.ShowTitleListingEvent(this))
                        )
                    }
                }
            }
            _loadStatus.postValue(LoadStatus.Loaded)
        }
    }

    fun onButtonClick() {

    }

    /**
     * Only a DONE challenge is claimed; clicks in any other status do nothing.
     */
    fun onChapterReadClicked(challenge: Challenge) {
        when (challenge.status) {
            Challenge.ChallengeStatus.DONE -> {
                receiveIncentive(false, challenge.id)
            }
            else -> Unit
        }
    }

    fun onLoginClicked(challenge: Challenge) {
        when (challenge.status) {
            Challenge.ChallengeStatus.DONE -> {
                receiveIncentive(false, challenge.id)
            }
            else -> Unit
        }
    }

    /**
     * An in-progress read challenge opens a manga only when its reward targets a TITLE of genre
     * MANGA, passing reward.targetId. Every other combination is ignored.
     */
    fun onReadClicked(challenge: Challenge) {
        when (challenge.status) {
            Challenge.ChallengeStatus.IN_PROGRESS -> {
                when (challenge.reward.targetType) {
                    RewardTargetType.TITLE -> {
                        when (challenge.reward.genre) {
                            TitleGenre.MANGA -> {
                                _event.value = SpecialEvent(
                                    ChallengeListEvent.OpenMangaEvent(
                                        challenge.reward.targetId
                                    )
                                )
                            }
                            else -> Unit
                        }
                    }
                    else -> Unit
                }
            }
            Challenge.ChallengeStatus.DONE -> {
                receiveIncentive(false, challenge.id)
            }
            else -> Unit
        }
    }

    fun onTitleReadClicked(challenge: Challenge) {
        when (challenge.status) {
            Challenge.ChallengeStatus.DONE -> {
                receiveIncentive(false, challenge.id)
            }
            else -> Unit
        }
    }

    fun onHomeClicked() {
        _event.postValue(SpecialEvent(ChallengeListEvent.OpenHomeEvent))
    }

    /**
     * In progress shows the empty-challenge event, DONE claims the incentive, and other statuses
     * do nothing.
     */
    fun onCoinPurchaseClicked(challenge: Challenge) {
        when (challenge.status) {
            Challenge.ChallengeStatus.IN_PROGRESS -> {
                _event.value = SpecialEvent(ChallengeListEvent.ShowChallengeEmptyEvent)
            }
            Challenge.ChallengeStatus.DONE -> {
                receiveIncentive(false, challenge.id)
            }
            else -> Unit
        }
    }

    fun onUrlClicked() {
        _event.postValue(SpecialEvent(ChallengeListEvent.OpenUrlEvent("https://comics.example/uploaded/challenge/")))
    }

    /**
     * The default false means a pull-style refresh posts Idle rather than Loading.
     */
    fun refresh(isLoading: Boolean = false) {
        loadChallenges(isLoading)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        // Reloading on every resume lets status changes made on other screens show up on return.
        // This only happens if the view model has been added as an observer of a lifecycle.
        loadChallenges(false)

        tracker2.trackScreen(AnalyticsEvent.ChallengeListScreenView)
    }
}
