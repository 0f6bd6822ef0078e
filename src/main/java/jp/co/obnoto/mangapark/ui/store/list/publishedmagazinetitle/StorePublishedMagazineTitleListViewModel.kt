/*
 * Holds the state of a title list fetched for a component id. Setting the id through
 * setComponentId triggers a load via the mediator source, and reloadTitles repeats the load for
 * the stored id. Each load posts a loading state, runs the use case as a comic search in
 * viewModelScope, then stores either the titles with a cleared error or the error alone, and
 * finally posts Done. Refresh and selection requests go out as one-shot events.
 */
package jp.co.obnoto.mangapark.ui.store.list.publishedmagazinetitle

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.SearchGenre as ComponentType
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.domain.usecase.title.GetIndexByMagazineTitleIdUseCase
import jp.co.obnoto.mangapark.core.common.SpecialEvent as Event
import jp.co.obnoto.mangapark.core.common.ApiResult as Result
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

class StorePublishedMagazineTitleListViewModel(
    private val indexUseCase: GetIndexByMagazineTitleIdUseCase
) : ViewModel(), LifecycleObserver {

    /**
     * Written only on success, so a failed load keeps the previous titles.
     */
    private val mergedTitles = MediatorLiveData<List<TitleIndex>>()
    val titles: LiveData<List<TitleIndex>> = mergedTitles

    private val viewState = MutableLiveData<LoadingState>()
    val viewStateLiveData: LiveData<LoadingState> = viewState

    private val actionEvents = MutableLiveData<Event<Action>>()
    val actionEventsLiveData: LiveData<Event<Action>> = actionEvents

    private val contentState = MutableLiveData<ApiError?>()
    val contentStateLiveData: LiveData<ApiError?> = contentState

    private val componentId = MutableLiveData<Int>()
    private val componentIdLiveData: LiveData<Int> = componentId

    init {
        // ComponentIdが変わったときに指定したComponentIdでリストを再取得する
        mergedTitles.addSource(componentIdLiveData) {
            loadTitles(it)
        }
    }

    fun setComponentId(componentId: Int) {
        this.componentId.value = componentId
    }

    fun reloadTitles(force: Boolean = false) {
        // Does nothing until an id has been set.
        componentId.value?.let { loadTitles(it, force) }
    }

    fun refresh() {
        actionEvents.postValue(Event(Action.Refresh))
    }

    fun selectTitle(titleId: Int) {
        actionEvents.postValue(Event(Action.Select(titleId)))
    }

    private fun loadTitles(componentId: Int, force: Boolean = false) {
        // force only picks LoadingStarted over IdleState; the request itself runs the same either
        // way.
        viewState.postValue(
            if (force) {
                LoadingState.LoadingStarted
            } else {
                LoadingState.IdleState
            }
        )

        viewModelScope.launch {
            when (val result = indexUseCase.execute(id = componentId, type = ComponentType.COMIC)) {
                is Result.Success -> {
                    mergedTitles.value = result.data.titles
                    contentState.value = null
                }
                is Result.Failure -> contentState.value = result.error
            }
            // Done is posted after success and failure alike.
            viewState.postValue(LoadingState.Done)
        }
    }
}
