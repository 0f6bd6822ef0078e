/*
 * Loads the titles for a chosen tag and exposes them as read-only live data for the screen, along
 * with loading state, errors and navigation requests. Choosing a tag through selectTag starts a
 * fetch through the mediator's source, and refresh repeats the fetch for the last chosen tag. Each
 * fetch runs in the view model's coroutine scope and ends by posting Done.
 */
package jp.co.obnoto.mangapark.ui.store.list.title

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.response.store.TitleIndexResponse
import jp.co.obnoto.mangapark.domain.usecase.store.GetComicIndexByTagUseCase
import jp.co.obnoto.mangapark.core.common.SpecialEvent as Event
import jp.co.obnoto.mangapark.core.common.ApiResult as Result
import jp.co.obnoto.mangapark.view.common.LoadingState

import kotlinx.coroutines.launch

class StoreTitleListViewModel(private val getComicIndexByTagUseCase: GetComicIndexByTagUseCase) : ViewModel(),
        LifecycleObserver {

    private val titleIndexResult = MediatorLiveData<TitleIndexResponse>()
    val titleIndexLiveData: LiveData<TitleIndexResponse> = titleIndexResult

    private val refreshState = MutableLiveData<LoadingState>()
    val refreshStateLiveData: LiveData<LoadingState> = refreshState

    private val navigationEvent = MutableLiveData<Event<TitleListNavigation>>()
    val navigationEventLiveData: LiveData<Event<TitleListNavigation>> = navigationEvent

    private val errorMessage = MutableLiveData<ApiError>()
    val errorMessageLiveData: LiveData<ApiError> = errorMessage

    /**
     * Holds the last chosen tag. refresh reads it, so refresh does nothing until selectTag has
     * been called.
     */
    private val tagIdSelection = MutableLiveData<Int>()
    private val selectedTagId: LiveData<Int> = tagIdSelection

    init {
        // The mediator only starts the fetch here. The list itself is set when the use case
        // succeeds, so it keeps its old value on failure.
        titleIndexResult.addSource(selectedTagId) { tagId ->
            listenForTagList(tagId = tagId)
        }
    }

    fun emitDefaultNavigation() {
        navigationEvent.postValue(Event(TitleListNavigation.Default))
    }

    fun selectTag(tagId: Int) {
        tagIdSelection.value = tagId
    }

    fun openTitleDetail(titleId: Int) {
        navigationEvent.postValue(Event(TitleListNavigation.OpenTitleDetail(titleId)))
    }

    fun refresh(setLoadingState: Boolean = false) {
        selectedTagId.value?.let {
            listenForTagList(tagId = it, setLoadingState = setLoadingState)
        }
    }

    private fun listenForTagList(tagId: Int, setLoadingState: Boolean = false) {
        // Posts LoadingStarted only when the caller asks for it, otherwise IdleState. The tag
        // callback always takes the default of false.
        refreshState.postValue(if (setLoadingState) LoadingState.LoadingStarted else LoadingState.IdleState)
        viewModelScope.launch {
            when (val result = getComicIndexByTagUseCase.execute(param = tagId)) {
                is Result.Success -> {
                    titleIndexResult.value = result.value
                    // A success clears any earlier error, so observers see no error once a load
                    // works.
                    errorMessage.value = null
                }

                is Result.Failure -> {
                    errorMessage.value = result.value
                }
            }
            refreshState.postValue(LoadingState.Done)
        }
    }
}
