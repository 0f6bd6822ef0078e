/*
 * Backs a confirmation screen for a recommended title, read from the saved state under the key
 * "request". On creation it loads that title's detail and exposes a loading flag, the detail
 * result and one-shot outcome events through LiveData. On confirm, the request's hasChapterId
 * chooses between opening an episode and opening the title, while cancel emits Cancel. Both
 * buttons then send an action event named from the detail already loaded. When attached as a
 * lifecycle observer, each onResume fetches the detail again to report a screen view with the
 * title name.
 */
package jp.co.obnoto.mangapark.ui.manga.title.ad.firstrecommendedtitle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.getOrNull
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import domain.MangaTitleDetail
import jp.co.obnoto.mangapark.model.request.FirstRecommendedTitleRequest
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.SearchTrackEvent
import tracking.Tracker
import usecase.GetMangaTitleDetailUseCase

class FirstRecommendedTitleViewModel(
    savedStateHandle: SavedStateHandle,
    private val getMangaTitleDetailUseCase: GetMangaTitleDetailUseCase,
    private val tracker2: Tracker,
) : ViewModel(),
    DefaultLifecycleObserver {

    /**
     * Set to Loading when a fetch starts and to Loaded after it ends, whether the fetch succeeded
     * or failed.
     */
    private val mutableDetailState = MutableLiveData<LoadStatus>()
    private val mutableMangaTitleDetail = MutableLiveData<ApiResult<MangaTitleDetail>>()
    /**
     * Carries the screen's outcomes to the view: Error from a failed load, Cancel, OpenEpisode or
     * OpenTitle.
     */
    private val mutableRecommendedTitleResult = MutableLiveData<SpecialEvent<FirstRecommendedTitleResult>>()

    val detailState: LiveData<LoadStatus> = mutableDetailState
    val mangaTitleDetail: LiveData<ApiResult<MangaTitleDetail>> = mutableMangaTitleDetail
    val recommendedTitleResult: LiveData<SpecialEvent<FirstRecommendedTitleResult>> = mutableRecommendedTitleResult

    /**
     * Null when the saved state has no "request"; then nothing loads, OK posts nothing, no action
     * or screen tracking is sent, and only Cancel still emits.
     */
    val request: FirstRecommendedTitleRequest? =
        savedStateHandle.get<FirstRecommendedTitleRequest>("request")

    init {
        request?.let {
            loadDetail(it.titleId)
        }
    }

    /**
     * A success fills the detail LiveData; a failure leaves it unchanged and posts an Error event
     * instead.
     */
    private fun loadDetail(titleId: Int) {
        viewModelScope.launch {
            mutableDetailState.value = LoadStatus.Loading

            val detail = getMangaTitleDetailUseCase.execute(titleId)

            when (detail) {
                is ApiResult.ApiResultSuccess -> {
                    mutableMangaTitleDetail.value =
                        getMangaTitleDetailUseCase.execute(titleId)
                }
                is ApiResult.ApiResultFailure -> {
                    // Retrying the error reruns this method with the same title id, so the view
                    // can offer retry without knowing the id.
                    detail.error.setOnRetry { loadDetail(titleId) }
                    // postValue delivers on a later main-thread pass, so observers may see Loaded
                    // before this Error arrives.
                    mutableRecommendedTitleResult.postValue(
                        SpecialEvent(
                            FirstRecommendedTitleResult.Error(
                                detail.error
                            )
                        )
                    )
                }
            }

            mutableDetailState.value = LoadStatus.Loaded
        }
    }

    /**
     * For example, hasChapterId true with chapterId 12 gives OpenEpisode(titleId, 12), and false
     * gives OpenTitle(titleId).
     */
    private fun handleRequest(request: FirstRecommendedTitleRequest) {
        if (request.hasChapterId) {
            // hasChapterId picks the branch; chapterId only falls back to 0 when it is null here.
            postFirstResult(request.titleId, request.chapterId ?: 0)
        } else {
            postSecondResult(request.titleId)
        }
    }

    private fun postFirstResult(titleId: Int, episodeId: Int) {
        mutableRecommendedTitleResult.value = SpecialEvent(FirstRecommendedTitleResult.OpenEpisode(titleId, episodeId))
    }

    private fun postSecondResult(titleId: Int) {
        mutableRecommendedTitleResult.value = SpecialEvent(FirstRecommendedTitleResult.OpenTitle(titleId))
    }

    /**
     * The title name comes from the last loaded detail, so it is an empty string if loading failed
     * or has not finished yet.
     */
    private fun trackRecommendedAction(action: String) {
        request?.let {
            tracker2.sendEvent(
                SearchTrackEvent.FirstRecommendedTitleAction(
                    titleId = it.titleId,
                    titleName = mutableMangaTitleDetail.value?.getOrNull()
                        ?.title?.name ?: "",
                    action = action
                )
            )
        }
    }

    /**
     * Cancel is posted even without a request; only the tracking depends on one.
     */
    fun onCancelClicked() {
        mutableRecommendedTitleResult.value = SpecialEvent(FirstRecommendedTitleResult.Cancel)
        trackRecommendedAction("cancel")
    }

    /**
     * The outcome is posted before tracking, and "ok" is tracked only when a request exists.
     */
    fun onOkClicked() {
        request?.let {
            handleRequest(it)
        }
        trackRecommendedAction("ok")
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        viewModelScope.launch {
            val request = this@FirstRecommendedTitleViewModel.request ?: return@launch
            // On failure the screen event is still sent, with an empty title name.
            val result = getMangaTitleDetailUseCase.execute(request.titleId)
            tracker2.sendScreen(
                AnalyticsEvent.FirstRecommendedTitle(
                    titleId = request.titleId,
                    titleName = when (result) {
                        is ApiResult.ApiResultSuccess -> result.data.title.name
                        is ApiResult.ApiResultFailure -> ""
                    }
                )
            )
        }
    }
}
