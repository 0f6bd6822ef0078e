/*
 * Loads the comics on time sale into a TimeSaleComicState flow and sends comic, search and
 * navigate-up taps as one-shot events on a LiveData. fetchComics is the only caller of the use
 * case, reached through reload, refresh and resetFilter. Nothing loads on construction.
 */
package jp.co.obnoto.mangapark.ui.store.list.timesalecomic

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import usecase.GetComicSaleUseCase
import timesale.TimeSaleComicState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.Tracker
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.core.common.ApiResult

class TimeSaleComicListViewModel(
    private val getComicSaleUseCase: GetComicSaleUseCase,
    private val tracker2: Tracker,
) : ViewModel() {

    private val _uiState = MutableStateFlow(TimeSaleComicState())
    val uiState: StateFlow<TimeSaleComicState> = _uiState.asStateFlow()

    private val _commands = MutableLiveData<SpecialEvent<TimeSaleComicListEvent>>()
    val commands: LiveData<SpecialEvent<TimeSaleComicListEvent>> = _commands

    /**
     * Every fetch, including reload and resetFilter, sets Loading. Earlier requests are not
     * cancelled, so the last to complete sets the state.
     */
    private fun fetchComics(refresh: Boolean = false) {
        _uiState.update {
            it.copy(
                status = LoadStatus.Loading,
            )
        }

        viewModelScope.launch {
            val result = getComicSaleUseCase()
            when (result) {
                is ApiResult.ApiResultSuccess -> {
                    // Only the comics list is taken from the response, and a success also clears
                    // any earlier error.
                    _uiState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            comics = result.value.comics,
                            error = null,
                        )
                    }
                }
                is ApiResult.ApiResultFailure -> {
                    // On failure the comics loaded earlier stay in the state next to the new
                    // error.
                    _uiState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            error = result.exception,
                        )
                    }
                }
            }
        }
    }

    fun openComic(comicId: Int) {
        // The event is posted with postValue, so several events queued before the main thread runs
        // collapse into the last one.
        _commands.postValue(SpecialEvent(TimeSaleComicListEvent.OpenComic(comicId)))
    }

    fun resetFilter() {
        // Clearing the error here hides it at once, before the new request finishes. A fresh
        // failure sets it again.
        _uiState.update { it.copy(error = null) }
        fetchComics()
    }

    fun reload() {
        fetchComics()
    }

    fun onNavigateUp() {
        _commands.postValue(SpecialEvent(TimeSaleComicListEvent.NavigateUp))
    }

    fun openSearch() {
        _commands.postValue(SpecialEvent(TimeSaleComicListEvent.Search))
    }

    fun trackImpression() {
        // Only records analytics; state and commands are untouched.
        tracker2.track(AnalyticsEvent.TimeSaleComicListImpression)
    }

    fun refresh() {
        fetchComics(refresh = true)
    }
}
