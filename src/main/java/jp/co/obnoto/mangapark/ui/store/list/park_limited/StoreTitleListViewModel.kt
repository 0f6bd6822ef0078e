/*
 * Loads the comic index for one tag into a TitleListState flow and turns user taps into one-shot
 * events on a LiveData. The tag id is read once from the saved state at construction. fetchPages
 * is the only code that calls the use case, and reload, refresh and resetFilter all reach it. No
 * load starts on construction, so the screen must call one of those three first.
 */
package jp.co.obnoto.mangapark.ui.store.list.park_limited

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import titlelist.TitleListState
import usecase.GetComicIndexByTagUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.Tracker
import common.LoadStatus
import common.SpecialEvent
import result.ApiResult

class StoreTitleListViewModel(
    savedStateHandle: SavedStateHandle,
    private val getComicIndexByTagUseCase: GetComicIndexByTagUseCase,
    private val tracker2: Tracker,
) : ViewModel() {

    private val _uiState = MutableStateFlow(TitleListState())
    val uiState: StateFlow<TitleListState> = _uiState.asStateFlow()

    private val _commands = MutableLiveData<SpecialEvent<StoreTitleListEvent>>()
    val commands: LiveData<SpecialEvent<StoreTitleListEvent>> = _commands

    /**
     * Construction throws IllegalArgumentException if the saved state has no "tagId" entry.
     */
    private val tagId: Int =
        requireNotNull(savedStateHandle.get<Int>("tagId"))

    /**
     * With refresh true the status becomes Loading before the request, otherwise Idle. Each call
     * launches a new coroutine without cancelling earlier ones, so the last response to arrive
     * decides the state.
     */
    private fun fetchPages(refresh: Boolean = false) {
        _uiState.update {
            it.copy(
                status = if (refresh) LoadStatus.Loading else LoadStatus.Idle,
            )
        }
        viewModelScope.launch {
            val res = getComicIndexByTagUseCase(tagId)
            when (res) {
                is ApiResult.ApiResultSuccess -> {
                    _uiState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            comicIndexPage = res.value,
                            error = null,
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    // On failure the previous comicIndexPage is kept, so the list can show old
                    // data next to the error.
                    _uiState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            error = res.exception,
                        )
                    }
                }
            }
        }
    }

    fun resetFilter() {
        _uiState.update { it.copy(error = null) }
        fetchPages()
    }

    fun openComic(comicId: Int) {
        _commands.postValue(SpecialEvent(StoreTitleListEvent.OpenComic(comicId)))
    }

    fun reload() {
        fetchPages()
    }

    fun openSearch() {
        _commands.postValue(SpecialEvent(StoreTitleListEvent.Search))
    }

    fun trackImpression() {
        tracker2.track(AnalyticsEvent.TitleListImpression)
    }

    fun refresh() {
        fetchPages(refresh = true)
    }
}
