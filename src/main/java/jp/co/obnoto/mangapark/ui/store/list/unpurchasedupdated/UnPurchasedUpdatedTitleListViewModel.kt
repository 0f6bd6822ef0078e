/*
 * Holds the state of a title list loaded from GetUnPurchasedComicIndexByLastUpdatedUseCase. It
 * also turns user actions into tracking calls and one-shot navigation events. Every load goes
 * through fetchIndex, which first sets loadStatus and then launches a coroutine in viewModelScope.
 * That coroutine either replaces titles and clears error, or sets only error. retry, reload and
 * onSwipeRefresh differ only in whether loadStatus shows Loading during the request and whether
 * error is cleared first.
 */
package jp.co.obnoto.mangapark.ui.store.list.unpurchasedupdated

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.SearchTrackEvent
import tracking.Tracker
import tracking.trackAnalytics
import tracking.trackSearch
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import storeusecase.GetUnPurchasedComicIndexByLastUpdatedUseCase
import jp.co.obnoto.mangapark.core.common.ApiResult.ApiResultFailure
import jp.co.obnoto.mangapark.core.common.ApiResult.ApiResultSuccess

class UnPurchasedUpdatedTitleListViewModel(
    private val getUnPurchasedComicIndexByLastUpdatedUseCase: GetUnPurchasedComicIndexByLastUpdatedUseCase,
    private val tracker2: Tracker
) : ViewModel() {

    private val mutableUiState: MutableStateFlow<TitleListState> = MutableStateFlow(TitleListState())
    val uiState: StateFlow<TitleListState> = mutableUiState.asStateFlow()

    private val mutableEvent: MutableLiveData<SpecialEvent<UnPurchasedUpdatedTitleListEvent>> = MutableLiveData()
    val event: LiveData<SpecialEvent<UnPurchasedUpdatedTitleListEvent>> = mutableEvent

    /**
     * Only onSwipeRefresh passes isLoading = true; other callers leave loadStatus at Loaded, so
     * the current list stays without a loading state while the request runs. Overlapping calls
     * each launch their own coroutine, and whichever finishes last writes the final state.
     */
    private fun fetchIndex(isLoading: Boolean = false) {
        mutableUiState.update {
            it.copy(
                loadStatus = if (isLoading) {
                    LoadStatus.Loading
                } else {
                    LoadStatus.Loaded
                }
            )
        }
        viewModelScope.launch {
            when (val result = getUnPurchasedComicIndexByLastUpdatedUseCase()) {
                is ApiResultSuccess -> {
                    mutableUiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            titles = result.value.titles,
                            error = null
                        )
                    }
                }
                is ApiResultFailure -> {
                    // titles are left untouched here, so a failed request keeps the previous list
                    // alongside the new error.
                    mutableUiState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
                }
            }
        }
    }

    fun onItemClick(position: Int, titleIndex: Int) {
        tracker2.trackSearch(
            SearchTrackEvent.ItemClick(
                transitionComicIndex = titleIndex,
                position = position
            )
        )
        // Assigned through value, so this must run on the main thread; comicId carries the same
        // titleIndex that was tracked just above.
        mutableEvent.value = SpecialEvent(
            UnPurchasedUpdatedTitleListEvent.ComicIndexClick(comicId = titleIndex)
        )
    }

    fun retry() {
        // Clearing error first removes it from uiState at once instead of waiting for the new
        // result to arrive.
        mutableUiState.update {
            it.copy(error = null)
        }
        fetchIndex()
    }

    fun reload() {
        fetchIndex()
    }

    fun trackScreen() {
        tracker2.trackAnalytics(
            AnalyticsEvent.ScreenView
        )
    }

    fun onSwipeRefresh() {
        fetchIndex(true)
    }
}
