/*
 * Loads the comic entries tied to a magazine title and exposes the loading state, the result and
 * one-shot events as LiveData, and records a screen view on each resume. setTitleId feeds the
 * mediator, which calls loadComics while comicList is observed. The coroutine stores the use case
 * result and marks the state loaded, and reloadComics reruns the load for the stored id.
 */
package jp.co.obnoto.mangapark.ui.store.list.comic_list_now_published

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import lb.Tracker2
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import storeusecase.GetIndexByMagazineTitleIdUseCase
import qd.ContentType

class StorePublishedMagazineTitleListViewModel(
    private val getIndexByMagazineTitleIdUseCase: GetIndexByMagazineTitleIdUseCase,
    private val tracker: Tracker2
) : ViewModel(), DefaultLifecycleObserver {

    private val mutableState = MutableLiveData<LoadStatus>()
    val state: LiveData<LoadStatus> =
        mutableState

    private val comicListMediator = MediatorLiveData<Any>()
    val comicList: LiveData<Any> =
        comicListMediator

    private val mutableEvents = MutableLiveData<SpecialEvent<EmailChangeMessage>>()
    val events: LiveData<SpecialEvent<EmailChangeMessage>> =
        mutableEvents

    private val mutableTitleId = MutableLiveData<Int>()
    private val titleId: LiveData<Int> =
        mutableTitleId

    init {
        // Sources are observed only while comicList has an active observer, so the first load
        // waits for one.
        comicListMediator.addSource(titleId) { titleId ->
            loadComics(titleId)
        }
    }

    fun onBackClicked() {
        mutableEvents.postValue(SpecialEvent(EmailChangeMessage.Back))
    }

    fun reloadComics(isRefresh: Boolean = false) {
        // Does nothing before setTitleId has been called.
        titleId.value?.also {
            loadComics(it, isRefresh)
        }
    }

    fun onTitleClicked(titleId: Int) {
        mutableEvents.postValue(SpecialEvent(EmailChangeMessage.TitleClicked(titleId)))
    }

    fun setTitleId(titleId: Int) {
        mutableTitleId.value = titleId
    }

    private fun loadComics(titleId: Int, isRefresh: Boolean = false) {
        // A refresh shows Loading and other loads show Idle, and both become Loaded once the use
        // case returns.
        mutableState.postValue(
            if (isRefresh) LoadStatus.Loading else LoadStatus.Idle
        )
        viewModelScope.launch {
            val result = getIndexByMagazineTitleIdUseCase.execute(
                titleId = titleId,
                contentType = ContentType.COMIC
            )
            comicListMediator.value = result
            mutableState.postValue(LoadStatus.Loaded)
        }
    }

    /**
     * Runs only when this view model is registered as an observer of a lifecycle, and each resume
     * records one screen view.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        trackComicListView()
    }

    private fun trackComicListView() {
        // Skips tracking when no title id is set yet, for example on a resume that comes before
        // setTitleId.
        val titleId = mutableTitleId.value ?: return
        tracker.track(
            screen = Tracker2.Screen.COMIC_LIST_NOW_PUBLISHED,
            params = listOf(Tracker2.Param.IntParam("title_id", titleId))
        )
    }
}
