/*
 * Drives the free-comics list screen: loadComics fetches the list through the use case and writes
 * load status, data and error into a StateFlow the screen collects. Taps and navigation go out as
 * one-shot SpecialEvent values on LiveData. Retry, stopLoading and pull-to-refresh all funnel into
 * loadComics, and they differ only in whether the error is cleared first and which status is shown
 * while the request runs.
 */
package jp.co.obnoto.mangapark.ui.store.list.free_comics_list

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import freecomics.FreeComicsUiState
import comicusecase.GetFreeComicsListUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.Tracker
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.core.common.ApiResult

class FreeComicsListViewModel(private val getFreeComicsListUseCase: GetFreeComicsListUseCase,
                              private val tracker2: Tracker): ViewModel() {

    /**
     * Only this class writes this holder, through update, which applies each copy atomically
     * against the current value.
     */
    private val uiState = MutableStateFlow(FreeComicsUiState())
    val uiStateFlow = uiState.asStateFlow()

    /**
     * postValue may be called from any thread, but if several events are posted before the main
     * thread runs, only the last one is delivered.
     */
    private val _events = MutableLiveData<SpecialEvent<FreeComicsListEvent>>()
    val events: LiveData<SpecialEvent<FreeComicsListEvent>> = _events

    fun onComicClick(id: Int) {
        _events.postValue(SpecialEvent(FreeComicsListEvent.ComicClick(id)))
    }

    fun onRetry() {
        // The error is cleared before loading, so a past failure is not shown during the retry.
        uiState.update { it.copy(error = null) }

        loadComics()
    }

    fun stopLoading() {
        loadComics()
    }

    fun onNavigateUp() {
        _events.postValue(SpecialEvent(FreeComicsListEvent.NavigateUp))
    }

    fun onEmptyClick() {
        // Unlike the other handlers this sets value directly, which LiveData allows only on the
        // main thread, and it delivers the event synchronously to active observers.
        _events.value = SpecialEvent(FreeComicsListEvent.EmptyClick)
    }

    /**
     * Only pull-to-refresh shows Loading, and every other caller leaves the status Idle while the
     * request is in flight; for example, stopLoading shows Idle until the result arrives.
     */
    private fun loadComics(isPullToRefresh: Boolean = false) {
        uiState.update {
            it.copy(loadStatus = when(isPullToRefresh) {
                true -> LoadStatus.Loading
                false -> LoadStatus.Idle
            })
        }

        // Each call launches a new coroutine in viewModelScope, which is cancelled when the
        // ViewModel is cleared; overlapping calls are not deduplicated, so the last one to finish
        // wins.
        viewModelScope.launch {
            when(val response = getFreeComicsListUseCase.execute()) {
                is ApiResult.Success -> {
                    uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            comicIndex = response.value,
                            error = null
                        )
                    }
                }
                is ApiResult.Failure -> {
                    // comicIndex is left untouched here, so a previously loaded list stays in the
                    // state alongside the new error.
                    uiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = response.value
                        )
                    }
                }
            }
        }
    }

    fun trackScreenView() = tracker2.track(AnalyticsEvent.FreeComicsListScreenView)

    fun onPullToRefresh() = loadComics(true)
}
