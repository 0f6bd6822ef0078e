/*
 * Loads an index from GetZenkanAndEndTitleIndexUseCase for a selected sort order, and exposes it
 * as LiveData along with a loading state. Setting the sort type maps it to a SearchSortType.
 * _results observes that value and starts loadTitles, and refresh reloads with the current sort.
 */
package jp.co.obnoto.mangapark.ui.search.result.zenwa

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.core.common.ApiResult
import kotlinx.coroutines.launch
import qg.SearchResultViewModelDelegate
import ri.GetZenkanAndEndTitleIndexUseCase
import jp.co.obnoto.mangapark.ui.common.RankingState
import jp.co.obnoto.mangapark.data.model.SearchSortType
import jp.co.obnoto.mangapark.data.model.ZenwaSortType
import jp.co.obnoto.mangapark.data.model.ZenwaSortTypeMapper

class SearchResultByZenwaPageViewModel(
    private val getZenkanAndEndTitleIndexUseCase: GetZenkanAndEndTitleIndexUseCase,
    searchResultViewModelDelegate: SearchResultViewModelDelegate
) : ViewModel(), DefaultLifecycleObserver, SearchResultViewModelDelegate by searchResultViewModelDelegate {

    private val _rankingState = MutableLiveData<RankingState>()
    val rankingState: LiveData<RankingState> get() = _rankingState
    /**
     * The use case result is stored here as returned, without unwrapping.
     */
    private val _results = MediatorLiveData<ApiResult<*>?>()
    val results: LiveData<ApiResult<*>?> get() = _results

    // Selected
    private val _sortType = MutableLiveData<SearchSortType>()

    init {
        _results.addSource(_sortType) {
            loadTitles(it)
        }
    }

    fun setSearchSortType(newSearchSortType: ZenwaSortType) {
        // Callers pass a ZenwaSortType, and it is converted here so that loadTitles always
        // receives a SearchSortType.
        _sortType.value = ZenwaSortTypeMapper.toSearchSortType(newSearchSortType)
    }

    private fun loadTitles(
        sortType: SearchSortType,
        isRefreshing: Boolean = false
    ) {
        _rankingState.postValue(if (isRefreshing) RankingState.ReloadingState else RankingState.IdleState)
        viewModelScope.launch {

            val result = getZenkanAndEndTitleIndexUseCase.execute(sortType)
            _results.value = result
            // postValue applies later on the main thread, after _results has been set directly, so
            // observers of LoadedState find the new result already in place.
            _rankingState.postValue(RankingState.LoadedState)
        }
    }

    fun refresh(isRefreshing: Boolean = false) {
        // Does nothing until a sort type has been set, since there is no selection to reload.
        _sortType.value?.let { sort ->
            loadTitles(sort, isRefreshing)
        }
    }
}
