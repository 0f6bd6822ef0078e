/*
 * Loads the search tag list and turns user actions into navigation events for the search top
 * screen. Construction starts a MANGA tag load, and loadTags reloads it, showing a loading
 * indicator when isFetchAndRefresh is true. On success a load posts the tags and clears
 * searchMode; on failure it posts null tags and the ApiError. Either way it then posts Done. The
 * on* methods only wrap a SearchTopEvent in an Event and post it, and observers carry out the
 * navigation.
 */
package jp.co.obnoto.mangapark.ui.search.top

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Navigation.NavigationTarget
import jp.co.obnoto.mangapark.data.model.SearchMode
import jp.co.obnoto.mangapark.data.model.SearchTag
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.domain.model.Event
import jp.co.obnoto.mangapark.domain.model.Result
import jp.co.obnoto.mangapark.domain.usecase.tag.GetTagListUseCase
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

class SearchTopViewModel(
    private val getTagListUseCase: GetTagListUseCase
) : ViewModel(), LifecycleObserver {
    private val tags = MediatorLiveData<List<SearchTag>?>()
    val tagsLiveData: LiveData<List<SearchTag>?> = tags

    private val pageState = MutableLiveData<LoadingState>()
    val pageStateLiveData: LiveData<LoadingState> = pageState

    private val navigationEvent = MutableLiveData<Event<SearchTopEvent>>()
    val navigationEvents: LiveData<Event<SearchTopEvent>> = navigationEvent

    /**
     * Holds null after a successful tag load and the ApiError after a failed one.
     */
    private val searchMode = MutableLiveData<ApiError?>()
    val searchModeLiveData: LiveData<ApiError?> = searchMode

    init {
        // The first load runs with isFetchAndRefresh false, so the page state starts as IdleState
        // rather than LoadingStarted.
        loadTags(TitleGenre.MANGA)
    }

    fun onSearchClicked() {
        navigationEvent.postValue(Event(SearchTopEvent.SearchClicked))
    }

    /**
     * The public reload always requests MANGA tags; the overload that takes a genre is private.
     */
    fun loadTags(isFetchAndRefresh: Boolean = false) {
        loadTags(TitleGenre.MANGA, isFetchAndRefresh)
    }

    fun onTitleSelected(target: NavigationTarget) {
        navigationEvent.postValue(Event(SearchTopEvent.TitleSelected(target)))
    }

    /**
     * Forwards the genre and tag id from a tag click unchanged inside a TagSelected event.
     */
    fun onTagSelected(genre: String, tagId: Int) {
        navigationEvent.postValue(Event(SearchTopEvent.TagSelected(genre, tagId)))
    }

    fun onSearchSubmitted(title: String, searchMode: SearchMode) {
        navigationEvent.postValue(Event(SearchTopEvent.SearchSubmitted(title, searchMode)))
    }

    private fun loadTags(genre: TitleGenre, isFetchAndRefresh: Boolean = false) {
        pageState.postValue(
            if (isFetchAndRefresh) {
                LoadingState.LoadingStarted
            } else {
                LoadingState.IdleState
            }
        )
        viewModelScope.launch {
            when (val result = getTagListUseCase.execute(genre)) {
                is Result.Success -> {
                    tags.postValue(result.data)
                    searchMode.postValue(null)
                }
                is Result.Failure -> {
                    // Null rather than an empty list; SearchTopController builds no models at all
                    // for null.
                    tags.postValue(null)
                    searchMode.postValue(result.error)
                }
            }
            // Posted after either branch, so the page state ends in Done whether the load
            // succeeded or failed.
            pageState.postValue(LoadingState.Done)
        }
    }
}
