/*
 * Holds the store issue list screen state: postLoadingState fetches the index through the use case
 * and publishes the response, loading state and error, while the other methods turn user actions
 * into one-shot events. Read and preview requests build a magazine viewer request that the
 * observer of event acts on.
 */
package jp.co.obnoto.mangapark.ui.store.list.issue

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import tracking.Tracker as AnalyticsTracker
import tracking.trackViewerOpen
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.api.response.StoreIssueListResponse
import jp.co.obnoto.mangapark.core.common.SpecialEvent as Event
import jp.co.obnoto.mangapark.core.common.ApiResult as Result
import jp.co.obnoto.mangapark.domain.usecase.store.GetMagazineIndexByLastUpdatedUseCase
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

class StoreIssueListViewModel(
    private val getMagazineIndexByLastUpdatedUseCase: GetMagazineIndexByLastUpdatedUseCase,
    private val tracker: AnalyticsTracker
) : ViewModel(), LifecycleObserver {

    /**
     * Written with setValue from the coroutine, so observers see the new list before any
     * ListUpdated event queued with postValue just before it.
     */
    private val mutableResponse = MediatorLiveData<StoreIssueListResponse>()
    val response: LiveData<StoreIssueListResponse> = mutableResponse

    private val mutableUiState = MutableLiveData<LoadingState>()
    val uiState: LiveData<LoadingState> = mutableUiState

    private val mutableEvent = MutableLiveData<Event<StoreIssueListEvent>>()
    val event: LiveData<Event<StoreIssueListEvent>> = mutableEvent

    private val mutableError = MutableLiveData<ApiError?>()
    val error: LiveData<ApiError?> = mutableError

    fun emitReloadEvent() {
        mutableEvent.postValue(Event(StoreIssueListEvent.Reload))
    }

    /**
     * Differs from requestPreviewVolume only in the third create argument, true here and false
     * there; both post the same ReadVolume event type.
     */
    fun requestReadVolume(volume: Chapter) {
        val request = MangaViewerRequest.create(
            volume.id,
            true,
            true,
            false,
            TitleGenre.MAGAZINE
        )
        mutableEvent.postValue(Event(StoreIssueListEvent.ReadVolume(request)))
    }

    fun requestPreviewVolume(volume: Chapter) {
        val request = MangaViewerRequest.create(
            volume.id,
            true,
            false,
            false,
            TitleGenre.MAGAZINE
        )
        mutableEvent.postValue(Event(StoreIssueListEvent.ReadVolume(request)))
    }

    /**
     * Unlike the two methods above, it takes a bare id, passes false as the second argument, and
     * also records a viewer-open event with the request's chapterId.
     */
    fun requestReadWithTracking(id: Int) {
        val request = MangaViewerRequest.create(
            id,
            false,
            true,
            false,
            TitleGenre.MAGAZINE
        )
        mutableEvent.postValue(Event(StoreIssueListEvent.ReadVolume(request)))
        tracker.trackViewerOpen(request.chapterId)
    }

    fun openDetail(id: Int) {
        mutableEvent.postValue(Event(StoreIssueListEvent.OpenDetail(id)))
    }

    /**
     * With the default false, the reload runs without showing LoadingStarted; the state goes from
     * IdleState to Done.
     */
    fun setLoading(loading: Boolean = false) {
        postLoadingState(loading)
    }

    fun postPurchaseEvent(issue: Chapter) {
        // If no response has loaded yet, value is null and no purchase event is sent.
        mutableResponse.value?.also { data ->
            mutableEvent.postValue(
                Event(
                    StoreIssueListEvent.PurchaseVolume(
                        data.magazine,
                        issue,
                        data.userStatus
                    )
                )
            )
        }
    }

    // Loads the issue list; withLoading selects whether the loading indicator is shown meanwhile.
    private fun postLoadingState(withLoading: Boolean) {
        mutableUiState.postValue(if (withLoading) LoadingState.LoadingStarted else LoadingState.IdleState)
        viewModelScope.launch {
            when (val result = getMagazineIndexByLastUpdatedUseCase.execute()) {
                is Result.Success -> {
                    if (result.data.isListUpdated) {
                        mutableEvent.postValue(
                            Event(
                                StoreIssueListEvent.ListUpdated
                            )
                        )
                    }
                    // setValue is allowed here because viewModelScope runs on the main dispatcher;
                    // the error is cleared only after a successful load.
                    mutableResponse.value = result.data
                    mutableError.value = null
                }
                is Result.Failure -> {
                    // On failure the previous response stays, so the list keeps showing old data
                    // alongside the error.
                    mutableError.value = result.error
                }
            }
            // Posted after either outcome, ending the loading state.
            mutableUiState.postValue(LoadingState.Done)
        }
    }
}
