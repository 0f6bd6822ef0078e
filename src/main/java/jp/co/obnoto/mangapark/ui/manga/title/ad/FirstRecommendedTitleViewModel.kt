/*
 * Backs the first-recommendation popup. It reads a RecommendedTitleRequest from saved state, loads
 * that title's detail when created, and exposes loading state, the detail result and a popup
 * action through LiveData. OK sets a Found or NotFound action from the request, Cancel sets
 * Cancel, and both log a close event. A failed load sets an Error action whose retry repeats the
 * load. onResume logs a popup-shown event by fetching the title again for its name, but only if
 * the owner registers this object as a lifecycle observer.
 */
package jp.co.obnoto.mangapark.ui.manga.title.ad

import analytics.Tracker
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiResult
import api.dataOrNull
import common.RankingState
import common.RankingTitle
import entity.MangaTitleDetail
import kotlinx.coroutines.launch
import navigation.RecommendedTitleRequest
import usecase.GetMangaTitleDetailUseCase

class FirstRecommendedTitleViewModel(
    savedStateHandle: SavedStateHandle,
    private val getMangaTitleDetailUseCase: GetMangaTitleDetailUseCase,
    private val tracker: Tracker
) : ViewModel(), DefaultLifecycleObserver {
    /**
     * Set to IdleState while a load runs and to LoadedState when it ends, after either success or
     * error.
     */
    private val loadingStateData = MutableLiveData<RankingState>()
    val loadingState: LiveData<RankingState> = loadingStateData

    private val titleDetailData = MutableLiveData<ApiResult<MangaTitleDetail>>()
    val titleDetail: LiveData<ApiResult<MangaTitleDetail>> = titleDetailData

    private val uiStateData = MutableLiveData<RankingTitle>()
    val uiState: LiveData<RankingTitle> = uiStateData

    /**
     * If the "request" key is missing, this is null: nothing loads, OK does nothing, and no close
     * event is logged, though Cancel still sets its action.
     */
    val request = savedStateHandle.get<RecommendedTitleRequest>("request")

    init {
        request?.run {
            loadRecommendedTitle(titleId())
        }
    }

    private fun dispatchRequest(value: RecommendedTitleRequest) {
        // For example, a found request with a null recommendedPosition yields Found(titleId, 0).
        if (value.isFound()) {
            setFoundState(
                id = value.titleId(),
                recommendedPosition = value.recommendedPosition() ?: 0
            )
        } else {
            setNotFoundState(id = value.titleId())
        }
    }

    private fun setFoundState(id: Int, recommendedPosition: Int) {
        uiStateData.value = RankingTitle(value = FirstRecommendedTitleAction.Found(id, recommendedPosition))
    }

    private fun setNotFoundState(id: Int) {
        uiStateData.value = RankingTitle(value = FirstRecommendedTitleAction.NotFound(id))
    }

    fun onCancelClicked() {
        uiStateData.value = RankingTitle(value = FirstRecommendedTitleAction.Cancel)
        trackCloseAction(action = "cancel")
    }

    fun onOkClicked() {
        // The OK result comes only from the saved request; the loaded detail is not consulted.
        request?.let { dispatchRequest(it) }
        trackCloseAction(action = "ok")
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        logPopupShown()
    }

    private fun loadRecommendedTitle(id: Int) {
        viewModelScope.launch {
            // Assigning .value needs the main thread, and viewModelScope runs on the main
            // dispatcher.
            loadingStateData.value = RankingState.IdleState
            when (val result = getMangaTitleDetailUseCase(id)) {
                is ApiResult.Success -> {
                    titleDetailData.value = getMangaTitleDetailUseCase(id)
                }
                is ApiResult.Error -> {
                    val error = result.error()
                    // Retrying loads the title again from the start.
                    error.setRetry {
                        loadRecommendedTitle(id)
                    }
                    // postValue delivers later, while the LoadedState assignment below is
                    // immediate, so observers see LoadedState before the Error action.
                    uiStateData.postValue(RankingTitle(value = FirstRecommendedTitleAction.Error(error)))
                }
            }
            loadingStateData.value = RankingState.LoadedState
        }
    }

    private fun logPopupShown() {
        viewModelScope.launch {
            val currentRequest = request ?: return@launch
            val id = currentRequest.titleId()
            // If this fetch fails, the event is still logged, with an empty title name.
            val title = when (val result = getMangaTitleDetailUseCase(id)) {
                is ApiResult.Success -> {
                    result.data().title().name()
                }
                is ApiResult.Error -> {
                    ""
                }
            }
            tracker.logEvent(
                event = Tracker.Event.FIRST_RECOMMEND_POPUP,
                params = listOf(
                    Tracker.Param.IntParam(
                        key = "title_id",
                        value = id
                    ),
                    Tracker.Param.StringParam(
                        key = "\u30fbtitle_name",
                        value = title
                    )
                )
            )
        }
    }

    /**
     * The action is "ok" or "cancel", passed by the two button handlers.
     */
    private fun trackCloseAction(action: String) {
        viewModelScope.launch {
            val currentRequest = request ?: return@launch
            val id = currentRequest.titleId()
            // The name comes from the detail already loaded, with no new fetch; if no load has
            // succeeded yet, it is empty.
            val title = titleDetailData.value?.dataOrNull()?.title()?.name() ?: ""
            tracker.logCustomEvent(
                event = "tap_close_in_first_recommend",
                params = listOf(
                    Tracker.Param.IntParam(
                        key = "title_id",
                        value = id
                    ),
                    Tracker.Param.StringParam(
                        key = "title_name",
                        value = title
                    ),
                    Tracker.Param.StringParam(
                        key = "action",
                        value = action
                    )
                )
            )
        }
    }
}
