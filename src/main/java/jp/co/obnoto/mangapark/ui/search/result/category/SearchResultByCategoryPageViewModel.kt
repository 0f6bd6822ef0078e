/*
 * Loads the title index for one navigation target and sort order and exposes the titles, loading
 * state and API error as LiveData for a search result page. setTarget and setSearchSortType feed
 * two sources that are combined, and the mediator's callback on the combined value starts a load.
 * reloadTitles starts a load by hand from the current values. Each load runs in viewModelScope and
 * cancels any load still running. Members of SearchResultViewModelDelegate are forwarded to the
 * instance passed in.
 */
package jp.co.obnoto.mangapark.ui.search.result.category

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
import jp.co.obnoto.mangapark.data.model.navigation.NavigationTarget
import jp.co.obnoto.mangapark.domain.model.Result
import jp.co.obnoto.mangapark.domain.usecase.search.GetIndexByTargetUseCase
import jp.co.obnoto.mangapark.ui.search.result.SearchResultViewModelDelegate
import jp.co.obnoto.mangapark.util.LiveDataCombiner
import jp.co.obnoto.mangapark.util.withSortType
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchResultByCategoryPageViewModel(
    private val getIndexByTargetUseCase: GetIndexByTargetUseCase,
    searchResultViewModelDelegate: SearchResultViewModelDelegate
) :
    ViewModel(),
    LifecycleObserver,
    SearchResultViewModelDelegate by searchResultViewModelDelegate {

    //region titles
    private val mergedTitles = MediatorLiveData<List<TitleIndex>>()
    /**
     * Titles come only from loadTitles posting into the mediator; its source acts as a trigger,
     * since the callback starts a load instead of setting a value.
     */
    val titleList: LiveData<List<TitleIndex>> = mergedTitles
    //endregion

    //region live data
    private val loadingState: MutableLiveData<LoadingState> = MutableLiveData()
    val loadingStates: LiveData<LoadingState> = loadingState

    /**
     * Null after a successful load clears an earlier error.
     */
    private val errorState: MutableLiveData<ApiError> = MutableLiveData()
    val errorStates: LiveData<ApiError> = errorState
    //endregion

    //region view parameter
    private val sortTypeSource = MutableLiveData<SortType>()
    private val targetSource = MutableLiveData<NavigationTarget>()
    /**
     * Its values destructure into a sort type and a target, which the mediator's callback below
     * reads.
     */
    private val sortAndTarget = LiveDataCombiner.combine(sortTypeSource, targetSource)
    /**
     * Job of the latest load, kept so the next load can cancel it; null before the first load.
     */
    private var loadJob: Job? = null
    //endregion

    //region callback
    init {
        // MediatorLiveData observes its sources only while it has active observers, so a change of
        // sort or target starts a load only while titleList is observed.
        mergedTitles.addSource(sortAndTarget) { (sortType, target) ->
            loadTitles(sortType, target)
        }
    }
    //endregion

    //region function
    fun setSearchSortType(newSearchSortType: SearchSortType) {
        // Stored as SortType, the form the use case takes.
        sortTypeSource.value = SearchSortTypeConverter.toSortType(newSearchSortType)
    }

    fun setTarget(newTarget: NavigationTarget) {
        targetSource.value = newTarget
    }

    fun reloadTitles(forceReload: Boolean = false) {
        // The lambda receives target first and sortType second, matching the order of the
        // arguments.
        withSortType(targetSource.value, sortTypeSource.value) { target, sortType ->
            loadTitles(sortType, target, forceReload)
        }
    }

    private fun loadTitles(
        sortType: SortType,
        target: NavigationTarget,
        forceReload: Boolean = false
    ) {
        // reloadTitles(true) posts LoadingStarted, any other call IdleState; Done follows unless
        // the load is cancelled first.
        loadingState.postValue(
            if (forceReload) LoadingState.LoadingStarted else LoadingState.IdleState
        )
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // An earlier load is cancelled, so when two requests overlap, the newer one sets the
            // list, error and loading state.
            when (val resourceTitles = getIndexByTargetUseCase.execute(target, sortType)) {
                is Result.Success<List<TitleIndex>> -> {
                    mergedTitles.postValue(resourceTitles.data)
                    errorState.postValue(null)
                }
                is Result.Failure -> {
                    // Emptying the list keeps titles from an earlier target or sort from staying
                    // next to the error.
                    mergedTitles.postValue(emptyList())
                    errorState.postValue(resourceTitles.error)
                }
            }
            // Posted after either branch, so the loading state ends the same way on success and
            // failure.
            loadingState.postValue(LoadingState.Done)
        }
    }
    //endregion
}
