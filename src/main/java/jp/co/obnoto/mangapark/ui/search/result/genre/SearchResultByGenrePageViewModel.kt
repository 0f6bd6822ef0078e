/*
 * Loads the title index for one tag id and sort order and exposes the titles, an empty flag, the
 * loading state and the API error as LiveData for a genre search result page. setTagId and
 * setSearchSortType feed two sources that are combined, and the mediator's callback on the
 * combined value starts a load. reloadTitles starts a load by hand from the current values. Each
 * load runs in viewModelScope and cancels any load still running. Members of
 * SearchResultViewModelDelegate are forwarded to the instance passed in.
 */
package jp.co.obnoto.mangapark.ui.search.result.genre

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.SearchSortType
import jp.co.obnoto.mangapark.data.model.SearchSortTypeConverter
import jp.co.obnoto.mangapark.data.model.SortType
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.response.index.Index
import jp.co.obnoto.mangapark.domain.model.Result
import jp.co.obnoto.mangapark.domain.usecase.search.GetIndexByTagUseCase
import jp.co.obnoto.mangapark.ui.search.result.SearchResultViewModelDelegate
import jp.co.obnoto.mangapark.util.LiveDataCombiner
import jp.co.obnoto.mangapark.util.withSortType
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchResultByGenrePageViewModel(
    private val getIndexByTagUseCase: GetIndexByTagUseCase,
    searchResultViewModelDelegate: SearchResultViewModelDelegate
) :
    ViewModel(),
    LifecycleObserver,
    SearchResultViewModelDelegate by searchResultViewModelDelegate {

    //region titles
    private val mergedTitles = MediatorLiveData<List<TitleIndex>>()
    /**
     * Written only by loadTitles; the mediator's source triggers loads and sets no value itself.
     */
    val titleList: LiveData<List<TitleIndex>> = mergedTitles
    //endregion

    //region live data
    private val loadingState: MutableLiveData<LoadingState> = MutableLiveData()
    val loadingStates: LiveData<LoadingState> = loadingState

    private val errorState: MutableLiveData<ApiError> = MutableLiveData()
    val errorStates: LiveData<ApiError> = errorState

    /**
     * True only when a successful load returned no titles, so an empty result can be shown apart
     * from an error.
     */
    private val emptyState = MutableLiveData<Boolean>()
    val emptyStates: LiveData<Boolean> = emptyState
    //endregion

    //region view parameter
    private val sortTypeSource = MutableLiveData<SortType>()
    /**
     * Tag id passed unchanged to the use case.
     */
    private val tagIdSource = MutableLiveData<Int>()
    private val sortAndTagId = LiveDataCombiner.combine(sortTypeSource, tagIdSource)
    /**
     * Latest load, kept so a newer one can cancel it; null before the first load.
     */
    private var loadJob: Job? = null
    //endregion

    //region callback
    init {
        // The source is observed only while titleList has active observers, so changing tag or
        // sort while nothing observes starts no load.
        mergedTitles.addSource(sortAndTagId) { (sortType, tagId) ->
            loadTitles(sortType, tagId)
        }
    }
    //endregion

    //region function
    fun setTagId(tagId: Int) {
        tagIdSource.value = tagId
    }

    fun setSearchSortType(newSearchSortType: SearchSortType) {
        // Stored as SortType, the form GetIndexByTagUseCase takes.
        sortTypeSource.value = SearchSortTypeConverter.toSortType(newSearchSortType)
    }

    fun reloadTitles(forceReload: Boolean = false) {
        // The lambda receives tagId first and sortType second, matching the order of the
        // arguments.
        withSortType(tagIdSource.value, sortTypeSource.value) { tagId, sortType ->
            loadTitles(sortType, tagId, forceReload)
        }
    }

    private fun loadTitles(sortType: SortType, tagId: Int, forceReload: Boolean = false) {
        // forceReload true posts LoadingStarted, otherwise IdleState; Done follows once the use
        // case returns.
        loadingState.postValue(
            if (forceReload) LoadingState.LoadingStarted else LoadingState.IdleState
        )
        // An earlier load is cancelled. If requests overlap, the newer one decides the titles, the
        // empty flag and the error.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            when (val resultIndex = getIndexByTagUseCase.execute(tagId, sortType)) {
                is Result.Success<Index> -> {
                    // The use case returns a whole Index, but only its titles are kept.
                    mergedTitles.postValue(resultIndex.data.titles)
                    emptyState.postValue(resultIndex.data.titles.isEmpty())
                    errorState.postValue(null)
                }
                is Result.Failure -> {
                    mergedTitles.postValue(emptyList())
                    // False on failure so the page does not show the empty state alongside the
                    // error.
                    emptyState.postValue(false)
                    errorState.postValue(resultIndex.error)
                }
            }
            // Reached after both branches, so the loading state always ends with Done unless the
            // job is cancelled.
            loadingState.postValue(LoadingState.Done)
        }
    }
    //endregion
}
