/*
 * Loads a list of title indices, choosing the use case from the request type read from saved
 * state, and publishes the outcome as a read-only StateFlow of MangaTitleIndexUiState. Loading
 * starts once at construction and again through reset or refresh. Each load launches a coroutine
 * in viewModelScope that writes its result back into the same state. Title selections go out as
 * one-shot SpecialEvent navigation through LiveData, and clicks are reported to the tracker based
 * on the request type.
 */
package jp.co.obnoto.mangapark.ui.manga.index

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import apiresult.ApiResult
import common.LoadStatus
import common.SpecialEvent
import jp.co.obnoto.mangapark.model.TitleIndex
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import titleindex.TitleIndexType
import tracking.AnalyticsEvent
import tracking.TrackEvent
import tracking.Tracker
import uistate.MangaTitleIndexUiState
import usecase.GetMangaIndexByPublishedUseCase
import usecase.GetRecommendMangaIndexUseCase

class MangaTitleIndexViewModel(
        savedStateHandle: SavedStateHandle,
        private val getMangaIndexByPublishedUseCase: GetMangaIndexByPublishedUseCase,
        private val getRecommendMangaIndexUseCase: GetRecommendMangaIndexUseCase,
        private val tracker2: Tracker
) : ViewModel() {

    private val state = MutableStateFlow(MangaTitleIndexUiState())

    private val _navigation = MutableLiveData<SpecialEvent>()

    val stateFlow = state.asStateFlow()

    val navigation: LiveData<SpecialEvent> = _navigation

    /**
     * Throws IllegalArgumentException when saved state has no "request" entry. It is declared
     * above init so that it is already set when loadIndex reads it.
     */
    private val requestType: TitleIndexType = requireNotNull(savedStateHandle.get<TitleIndexType>("request"))

    init {
        loadIndex(false)
    }

    private fun loadIndex(isRefreshing: Boolean) {
        // A refresh shows Loading, while other loads set Idle. Both outcomes below set Loaded, and
        // copy keeps every field a branch does not set, so a failure leaves earlier titleIndices
        // in place.
        state.update { it.copy(loadStatus = if (isRefreshing) LoadStatus.Loading else LoadStatus.Idle) }
        viewModelScope.launch {
            val result = when (requestType) {
                TitleIndexType.SERIES -> getMangaIndexByPublishedUseCase()
                TitleIndexType.RECOMMEND -> getRecommendMangaIndexUseCase()
            }
            when (result) {
                is ApiResult.Success -> state.update {
                    it.copy(
                            loadStatus = LoadStatus.Loaded,
                            titleIndices = result.value
                    )
                }
                is ApiResult.Failure -> state.update {
                    it.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.throwable
                    )
                }
            }
        }
    }

    fun reset() {
        // Clears the previous error before reloading, which refresh does not do.
        state.update { it.copy(error = null) }
        loadIndex(false)
    }

    fun onTitleSelected(titleIndex: TitleIndex) {
        _navigation.value = SpecialEvent(MangaTitleIndexEvent.OpenTitle(titleIndex.titleId))
        // Navigation is sent for every type, but only RECOMMEND selections are tracked, with the
        // title id and its position.
        when (requestType) {
            TitleIndexType.RECOMMEND -> tracker2.track(
                    TrackEvent.RecommendTitleClick(titleIndex.titleId, titleIndex.position)
            )
            else -> // do nothing
            Unit
        }
    }

    fun onMoreClick() {
        when (requestType) {
            TitleIndexType.SERIES -> tracker2.logEvent(AnalyticsEvent.SeriesIndex)
            TitleIndexType.RECOMMEND -> tracker2.logEvent(AnalyticsEvent.RecommendIndex)
        }
    }

    fun refresh() {
        loadIndex(true)
    }

}
