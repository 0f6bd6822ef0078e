/*
 * Keeps one page of search results per sort type in a single StateFlow and loads each page's title
 * index through the use case. The sortType stored in that state decides which page refresh and
 * reloadSearchResults act on. setSearchSortType changes that sortType and loads the new page. Each
 * load first sets the page's status, then fetches on viewModelScope and writes items or an error
 * back to the page it was started for. Members of SearchResultViewModelDelegate are forwarded to
 * the injected delegate.
 */
package jp.co.obnoto.mangapark.ui.search.result.zenwa

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import apiresult.ApiResult
import domain.CategoryKeyMapper
import domain.SearchSortType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import searchresult.SearchResultViewModelDelegate
import searchstate.SearchResultPageUiState
import searchstate.SearchResultStateReducer
import searchstate.SearchResultUiState
import titleindex.GetZenkanAndEndTitleIndexUseCase
import uistate.LoadStatus

class SearchResultByZenwaViewModel(
    private val searchResultViewModelDelegate: SearchResultViewModelDelegate,
    private val getZenkanAndEndTitleIndexUseCase: GetZenkanAndEndTitleIndexUseCase
) : ViewModel(), SearchResultViewModelDelegate by searchResultViewModelDelegate {

    private val mutableUiState = MutableStateFlow(
        SearchResultUiState()
    )
    val uiState = mutableUiState.asStateFlow()

    /**
     * Read from the state on each access, so it matches the sortType last written by
     * setSearchSortType.
     */
    private val searchSortType: SearchSortType
        get() {
            return mutableUiState.value.sortType
        }

    init {
        // One page state per sort type
        val pages = SearchSortType.values().map { SearchResultPageUiState(sortType = it) }
        // Pages are installed before the first load so that its status and result updates have a
        // page for the initial sort type to change.
        mutableUiState.update { currentState ->
            currentState.copy(pages = pages)
        }
        loadSearchResults(sortType = searchSortType)
    }

    /**
     * isLoading picks the status shown while the fetch runs: reloadSearchResults passes true to
     * get Loading, and every other caller gets Idle.
     */
    private fun loadSearchResults(sortType: SearchSortType, isLoading: Boolean = false) {
        mutableUiState.update { currentState ->
            currentState.copy(
                pages = SearchResultStateReducer.updatePage(currentState.pages, sortType) {
                    it.copy(loadStatus = if (isLoading) LoadStatus.Loading else LoadStatus.Idle)
                }
            )
        }
        // The result goes to the page for the sortType argument, not the current one. A response
        // that arrives after the user switched sort therefore fills its own page.
        viewModelScope.launch {
            val key = CategoryKeyMapper.map(sortType)
            when (val response = getZenkanAndEndTitleIndexUseCase(key)) {
                is ApiResult.Success -> {
                    mutableUiState.update { currentState ->
                        currentState.copy(
                            pages = SearchResultStateReducer.updatePage(currentState.pages, sortType) {
                                it.copy(loadStatus = LoadStatus.Loaded, items = response.value)
                            }
                        )
                    }
                }
                is ApiResult.Failure -> {
                    // A failure keeps the page's existing items and only records the error beside
                    // a Loaded status.
                    mutableUiState.update { currentState ->
                        currentState.copy(
                            pages = SearchResultStateReducer.updatePage(currentState.pages, sortType) {
                                it.copy(loadStatus = LoadStatus.Loaded, error = response.value)
                            }
                        )
                    }
                }
            }
        }
    }

    fun refresh() {
        // The old error is cleared first so the page does not keep showing it while the new load
        // runs.
        mutableUiState.update { currentState ->
            currentState.copy(
                pages = SearchResultStateReducer.updatePage(currentState.pages, searchSortType) {
                    it.copy(error = null)
                }
            )
        }
        loadSearchResults(searchSortType)
    }

    fun setSearchSortType(searchSortType: SearchSortType) {
        // Picking the sort that is already shown returns early, so no second fetch starts for the
        // same page.
        if (searchSortType == this.searchSortType) {
            return
        }
        mutableUiState.update { currentState ->
            currentState.copy(sortType = searchSortType)
        }
        loadSearchResults(searchSortType)
    }

    fun reloadSearchResults() {
        loadSearchResults(searchSortType, true)
    }
}
