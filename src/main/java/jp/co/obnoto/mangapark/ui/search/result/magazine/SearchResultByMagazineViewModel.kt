/*
 * Drives the magazine search result screen with the same page-per-sort-type scheme: a single
 * SearchResultState flow holds one page per SearchSortType, and the page for the chosen sort type
 * is filled by the magazine search use case for the label read from saved state. Every load starts
 * in refreshPages, called at construction and from resetPages, reload and onSortChanged.
 */
package jp.co.obnoto.mangapark.ui.search.result.magazine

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
import search.MagazineLabel
import search.SearchSortType
import search.toValue
import tracking.AnalyticsEvent
import tracking.ClickEvent
import tracking.Tracker
import usecase.SearchByMagazineUseCase

class SearchResultByMagazineViewModel(
    savedStateHandle: SavedStateHandle,
    private val delegate: SearchResultViewModelDelegate,
    private val searchByMagazineUseCase: SearchByMagazineUseCase,
    private val tracker: Tracker,
) : ViewModel(), SearchResultViewModelDelegate by delegate {

    private val _searchResult = MutableStateFlow(SearchResultState())
    val searchResult = _searchResult.asStateFlow()

    /**
     * requireNotNull throws IllegalArgumentException at construction if saved state has no
     * "SearchMagazineType" entry.
     */
    private val magazineType: MagazineLabel = requireNotNull(savedStateHandle.get<MagazineLabel>("SearchMagazineType"))

    init {
        // One empty page is made per sort type before any request, so later updates always have a
        // page for the chosen type.
        _searchResult.update {
            it.copy(pages = SearchSortType.values().map {
                PageUiState(sortType = it)
            })
        }
        refreshPages(currentSortType())
    }

    private fun refreshPages(sortType: SearchSortType, isEntireRefresh: Boolean = false) {
        _searchResult.update {
            // A full reload marks the page Loading; other refreshes set it Idle.
            val pages = it.pages.updatePage(sortType) { ps ->
                ps.copy(status = if (isEntireRefresh) LoadStatus.Loading else LoadStatus.Idle)
            }
            it.copy(pages = pages)
        }

        viewModelScope.launch {
            // The sort type is passed as it is, and the use case result is used directly as the
            // title list.
            when (val result = searchByMagazineUseCase(magazineType, sortType)) {
                is ApiResult.ApiResultSuccess -> {
                    _searchResult.update {
                        val pages = it.pages.updatePage(sortType) { ps ->
                            ps.copy(
                                status = LoadStatus.Loaded,
                                titles = result.value,
                                error = null
                            )
                        }
                        it.copy(pages = pages)
                    }
                }
                is ApiResult.ApiResultFailure -> _searchResult.update {
                    // A failure keeps the page's earlier titles and only sets status and error.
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
            // Clearing the error before refetching stops the old error from showing during the
            // retry.
            val pages = it.pages.updatePage(currentSortType()) { ps ->
                ps.copy(error = null)
            }
            it.copy(pages = pages)
        }
        refreshPages(currentSortType())
    }

    fun onTitleClicked(titleGenre: TitleGenre, index: Int) {
        selectTitle(titleGenre, index)
        tracker.trackClick(ClickEvent.SearchResult("magazine", index, currentSortType().label()))
    }

    fun onSearchClicked() {
        // Analytics gets the label's value from toValue.
        tracker.track(AnalyticsEvent.SearchStart("magazine", magazineType.toValue()))
    }

    fun onSortChanged(sortType: SearchSortType) {
        if (sortType == currentSortType()) return
        // Storing the sort type first lets click tracking report it; a repeat of the current type
        // returns early.
        _searchResult.update { it.copy(sortType = sortType) }
        refreshPages(sortType)
    }

    fun reload() {
        refreshPages(currentSortType(), true)
    }

    private fun currentSortType() = _searchResult.value.sortType
}
