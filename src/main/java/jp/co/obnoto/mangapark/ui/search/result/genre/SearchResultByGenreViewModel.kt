/*
 * Drives the genre search result screen by keeping one page of titles per sort type in a single
 * SearchResultState flow, loaded through the tag index use case for the tag id from saved state.
 * Construction seeds the pages and starts the first load, and resetPages, reload and onSortChanged
 * all load again through refreshPages. Title selection comes from the delegate through interface
 * delegation.
 */
package jp.co.obnoto.mangapark.ui.search.result.genre

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiResult
import delegation.SearchResultViewModelDelegate
import jp.co.obnoto.mangapark.model.TitleGenre
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import loading.LoadStatus
import page.PageUiState
import page.SearchResultState
import page.updatePage
import search.SearchSortType
import search.orderMapper
import tracking.AnalyticsEvent
import tracking.ClickEvent
import tracking.Tracker
import usecase.GetIndexByTagUseCase

class SearchResultByGenreViewModel(
    private val delegate: SearchResultViewModelDelegate,
    savedStateHandle: SavedStateHandle,
    private val indexByTagUseCase: GetIndexByTagUseCase,
    private val tracker: Tracker
) : ViewModel(), SearchResultViewModelDelegate by delegate {

    private val _searchResult = MutableStateFlow(SearchResultState())
    val searchResult = _searchResult.asStateFlow()

    private val _event = MutableLiveData<Any>()
    private val event: LiveData<Any> = _event

    /**
     * requireNotNull throws IllegalArgumentException at construction if saved state has no
     * "tagId".
     */
    private val tagId: Int = requireNotNull(savedStateHandle.get<Int>("tagId"))

    init {
        // Seeds one empty page per SearchSortType, so updatePage finds a page for any sort type
        // the user can pick.
        _searchResult.update {
            it.copy(pages = SearchSortType.values().map {
                PageUiState(sortType = it)
            })
        }
        refreshPages(currentSortType())
    }

    private fun refreshPages(sortType: SearchSortType, isEntireRefresh: Boolean = false) {
        _searchResult.update {
            // A full reload shows the page as Loading; a sort change or retry leaves it Idle.
            val pages = it.pages.updatePage(sortType) { ps ->
                ps.copy(status = if (isEntireRefresh) LoadStatus.Loading else LoadStatus.Idle)
            }
            it.copy(pages = pages)
        }

        viewModelScope.launch {
            // The sort type becomes an order value through orderMapper, and the titles from the
            // response replace the page's list.
            when (val result = indexByTagUseCase(tagId, sortType.orderMapper())) {
                is ApiResult.ApiResultSuccess -> {
                    _searchResult.update {
                        val pages = it.pages.updatePage(sortType) { ps ->
                            ps.copy(
                                status = LoadStatus.Loaded,
                                titles = result.value.titles(),
                                error = null
                            )
                        }
                        it.copy(pages = pages)
                    }
                }
                is ApiResult.ApiResultFailure -> _searchResult.update {
                    // On failure only status and error change, so titles loaded earlier for this
                    // sort type stay on the page.
                    val pages = it.pages.updatePage(sortType) { ps ->
                        ps.copy(status = LoadStatus.Loaded, error = result.error)
                    }
                    it.copy(pages = pages)
                }
            }
        }
    }

    fun resetPages() {
        _searchResult.update {
            // The old error is cleared first so it is not shown while the new request runs.
            val pages = it.pages.updatePage(currentSortType()) { ps ->
                ps.copy(error = null)
            }
            it.copy(pages = pages)
        }
        refreshPages(currentSortType())
    }

    fun onTitleClicked(titleGenre: TitleGenre, index: Int) {
        selectTitle(titleGenre, index)
        tracker.trackClick(ClickEvent.SearchResult("genre", index, currentSortType().label()))
    }

    fun onSearchClicked() {
        tracker.track(AnalyticsEvent.SearchStart("genre", tagId))
    }

    fun onSortChanged(sortType: SearchSortType) {
        if (sortType == currentSortType()) return
        // The new sort type is stored before the fetch so currentSortType, and with it click
        // tracking, already reports it; choosing the current type again does nothing.
        _searchResult.update { it.copy(sortType = sortType) }
        refreshPages(sortType)
    }

    fun reload() {
        refreshPages(currentSortType(), true)
    }

    private fun currentSortType() = _searchResult.value.sortType
}
