/*
 * Loads the comics by the same author as a given title and exposes the loading state, the result
 * and one-shot navigation events as LiveData. A title id set through setTitleId flows through the
 * mediator into loadComics. That coroutine writes the use case result to comicList and marks the
 * state loaded, and reloadComics repeats the load for the stored id.
 */
package jp.co.obnoto.mangapark.ui.store.list.author

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import storeusecase.GetAuthorTitleListUseCase
import jp.co.obnoto.mangapark.data.model.SearchGenre as ContentType

class StoreAuthorTitleListViewModel(
    private val getAuthorTitleListUseCase: GetAuthorTitleListUseCase
) : ViewModel(), DefaultLifecycleObserver {

    private val mutableState = MutableLiveData<LoadStatus>()
    val state: LiveData<LoadStatus> =
        mutableState

    private val comicListMediator = MediatorLiveData<Any>()
    val comicList: LiveData<Any> =
        comicListMediator

    private val mutableEvents = MutableLiveData<SpecialEvent<AuthorTitleListEvent>>()
    val events: LiveData<SpecialEvent<AuthorTitleListEvent>> =
        mutableEvents

    private val mutableTitleId = MutableLiveData<Int>()
    private val titleId: LiveData<Int> =
        mutableTitleId

    init {
        // MediatorLiveData observes its sources only while it has an active observer, so no load
        // starts until comicList is observed.
        comicListMediator.addSource(titleId) { titleId ->
            loadComics(titleId)
        }
    }

    fun onBackClicked() {
        mutableEvents.postValue(SpecialEvent(AuthorTitleListEvent.Back))
    }

    fun reloadComics(isRefresh: Boolean = false) {
        // Does nothing until setTitleId has given a value.
        titleId.value?.also {
            loadComics(it, isRefresh)
        }
    }

    fun onTitleClicked(titleId: Int) {
        mutableEvents.postValue(SpecialEvent(AuthorTitleListEvent.TitleClicked(titleId)))
    }

    fun setTitleId(titleId: Int) {
        mutableTitleId.value = titleId
    }

    private fun loadComics(titleId: Int, isRefresh: Boolean = false) {
        // A refresh reports Loading and any other load reports Idle, and Loaded follows once the
        // use case returns.
        mutableState.postValue(
            if (isRefresh) LoadStatus.Loading else LoadStatus.Idle
        )
        viewModelScope.launch {
            val result = getAuthorTitleListUseCase.execute(
                titleId = titleId,
                contentType = ContentType.COMIC
            )
            // viewModelScope runs on the main dispatcher, so setting value directly is allowed
            // here.
            comicListMediator.value = result
            mutableState.postValue(LoadStatus.Loaded)
        }
    }
}
