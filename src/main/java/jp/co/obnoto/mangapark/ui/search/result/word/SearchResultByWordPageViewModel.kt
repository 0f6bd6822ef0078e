/*
 * Runs title searches by keyword and genre and exposes the outcome as LiveData for the results,
 * the loading state, the empty state and errors. Setting a keyword or genre updates a combined
 * source that results observes, and each emission starts loadResults. search() reruns the current
 * pair on demand and can show a loading indicator. loadResults cancels the previous search job
 * before launching a new one. When a search completes, it records a count for the searched genre,
 * posts the list, empty flag and error, and always ends by posting Done.
 */
package jp.co.obnoto.mangapark.ui.search.result.word

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ComponentType
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.domain.model.Result
import jp.co.obnoto.mangapark.domain.usecase.search.SearchByKeywordAndGenreUseCase
import jp.co.obnoto.mangapark.ui.search.result.SearchResultViewModelDelegate
import jp.co.obnoto.mangapark.util.LiveDataCombiner
import jp.co.obnoto.mangapark.util.SortTypeUtils
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchResultByWordPageViewModel(
    private val searchUseCase: SearchByKeywordAndGenreUseCase,
    private val delegate: SearchResultViewModelDelegate
) : ViewModel(), LifecycleObserver, SearchResultViewModelDelegate by delegate {

    private val results = MediatorLiveData<List<TitleIndex>>()
    val resultsLiveData: LiveData<List<TitleIndex>> = results

    private val pageState = MutableLiveData<LoadingState>()
    val pageStateLiveData: LiveData<LoadingState> = pageState

    /**
     * Null after a successful search and the ApiError after a failed one, so observers see the
     * error from the latest completed search.
     */
    private val navigationEvent = MutableLiveData<ApiError?>()
    val navigationEvents: LiveData<ApiError?> = navigationEvent

    private val genre = MutableLiveData<ComponentType>()
    private val keyword = MutableLiveData<String>()
    private val genreAndKeyword = LiveDataCombiner.combine(genre, keyword)

    private val emptyState = MutableLiveData<Boolean>()
    val emptyStateLiveData: LiveData<Boolean> = emptyState

    /**
     * The most recently launched search, kept so the next loadResults call can cancel it.
     */
    private var searchJob: Job? = null

    init {
        // Each emission of the combined genre and keyword value starts a search without a loading
        // indicator; the list reaches results from inside loadResults, not from this lambda's
        // return.
        results.addSource(genreAndKeyword) { (selectedGenre, selectedKeyword) ->
            loadResults(selectedGenre, selectedKeyword)
        }
    }

    fun setKeyword(newKeyword: String) {
        keyword.value = newKeyword
    }

    /**
     * Reruns the search for the keyword and genre currently held, which are null until setKeyword
     * and setGenre have been called; only this entry point can pass showLoading.
     */
    fun search(showLoading: Boolean = false) {
        SortTypeUtils.letIfNotNull(
            keyword.value,
            genre.value
        ) { searchKeyword, searchGenre ->
            loadResults(searchGenre, searchKeyword, showLoading)
        }
    }

    fun setGenre(newSearchGenre: ComponentType) {
        genre.value = newSearchGenre
    }

    private fun loadResults(
        searchGenre: ComponentType,
        searchKeyword: String,
        showLoading: Boolean = false
    ) {
        // showLoading true gives LoadingStarted, otherwise IdleState; either one is later replaced
        // by Done.
        pageState.postValue(if (showLoading) LoadingState.LoadingStarted else LoadingState.IdleState)
        // Cancels the earlier search first so that its result is not posted over this one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            when (val result = searchUseCase.execute(searchKeyword, searchGenre)) {
                is Result.Success -> {
                    // The genre picks the counter: MANGA and COMIC each have their own, and every
                    // other genre goes to setOtherCount; for example, 12 manga hits call
                    // setMangaCount(12).
                    when (searchGenre) {
                        ComponentType.MANGA -> {
                            setMangaCount(result.data.size)
                        }
                        ComponentType.COMIC -> {
                            setComicCount(result.data.size)
                        }
                        else -> {
                            setOtherCount(result.data.size)
                        }
                    }
                    // postValue hands the value to the main thread, so if several are posted
                    // before delivery, only the last one is seen.
                    results.postValue(result.data)
                    // Only a successful search with zero titles is flagged as empty.
                    emptyState.postValue(result.data.isEmpty())
                    navigationEvent.postValue(null)
                }
                is Result.Failure -> {
                    results.postValue(listOf())
                    // False so that a failed search is not shown as an empty result; the error
                    // goes out on navigationEvent instead.
                    emptyState.postValue(false)
                    navigationEvent.postValue(result.error)
                }
            }
            pageState.postValue(LoadingState.Done)
        }
    }
}
