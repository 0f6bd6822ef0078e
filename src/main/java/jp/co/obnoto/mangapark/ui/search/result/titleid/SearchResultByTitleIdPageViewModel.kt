/*
 * Loads the titles linked to a selected title id and search genre, and exposes them as LiveData
 * along with a loading state. Changing either selection updates a combined source. _results
 * observes that source and starts loadTitles. refresh reruns the same load with the current
 * selections.
 */
package jp.co.obnoto.mangapark.ui.search.result.titleid

import ai.GetAuthorTitleListUseCase
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jb.Nullables
import jh.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import qg.SearchResultViewModelDelegate
import jp.co.obnoto.mangapark.ui.common.LiveDataCombiner
import jp.co.obnoto.mangapark.ui.common.RankingState
import jp.co.obnoto.mangapark.data.model.SearchGenre

class SearchResultByTitleIdPageViewModel(
    private val getAuthorTitleListUseCase: GetAuthorTitleListUseCase,
    searchResultViewModelDelegate: SearchResultViewModelDelegate
) : ViewModel(), DefaultLifecycleObserver, SearchResultViewModelDelegate by searchResultViewModelDelegate {

    private val _rankingState = MutableLiveData<RankingState>()
    val rankingState: LiveData<RankingState> get() = _rankingState
    private val _results = MediatorLiveData<ApiResult<*>>()
    val results: LiveData<ApiResult<*>> get() = _results

    // Selected search
    private val _selectedGenre = MutableLiveData<SearchGenre>()
    private val _selectedTitleId = MutableLiveData<Int>()
    /**
     * Pairs the genre and the title id: the first element is the genre and the second is the id,
     * as read in init.
     */
    private val genreAndTitleId = LiveDataCombiner.combine(_selectedGenre, _selectedTitleId)
    /**
     * Holds the running load so that the next load can cancel it.
     */
    private var loadJob: Job? = null

    init {
        _results.addSource(genreAndTitleId) {
            val titleId = it.second
            val searchGenre = it.first

            loadTitles(searchGenre, titleId)
        }
    }

    fun setSearchGenre(newSearchGenre: SearchGenre) {
        _selectedGenre.value = newSearchGenre
    }

    fun setTitleId(id: Int) {
        _selectedTitleId.value = id
    }

    private fun loadTitles(
        searchGenre: SearchGenre,
        titleId: Int,
        isRefreshing: Boolean = false
    ) {
        _rankingState.postValue(if (isRefreshing) RankingState.ReloadingState else RankingState.IdleState)
        // Cancelling the earlier load stops a slow response for an old genre or id from
        // overwriting the result of a newer request.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {

            when (val result = getAuthorTitleListUseCase.execute(titleId, searchGenre)) {
                is ApiResult.Success -> {
                    val titles = result.data.titles
                    when (searchGenre) {
                        SearchGenre.MANGA -> onMangaCount(titles.size)
                        SearchGenre.COMIC -> onComicCount(titles.size)
                        else -> onOtherCount(titles.size)
                    }

                    // Only the titles list is published, rewrapped in a new Success. For example,
                    // a MANGA search with 12 titles calls onMangaCount(12) and then publishes
                    // Success holding those 12 titles.
                    _results.value = ApiResult.Success(titles)
                }
                is ApiResult.Error -> {
                    _results.value = result
                }
            }
            _rankingState.postValue(RankingState.LoadedState)
        }
    }

    fun refresh(isRefreshing: Boolean = false) {
        Nullables.letBoth(_selectedTitleId.value, _selectedGenre.value) { titleId, genre ->
            loadTitles(genre, titleId, isRefreshing)
        }
    }
}
