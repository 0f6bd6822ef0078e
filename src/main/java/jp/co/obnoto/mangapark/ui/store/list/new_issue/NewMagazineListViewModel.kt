/*
 * Backs the new-magazine list screen: loadIssues fetches the magazine index ordered by last update
 * and writes status, index and error into a StateFlow. Clicks, detail requests and viewer launches
 * go out as one-shot LiveData events. onIssueSelected reads the last loaded index from the state
 * and does nothing until one exists. stopLoading, onRefreshComplete and onPullToRefresh all
 * reload, but only onRefreshComplete clears the error first and only pull-to-refresh shows
 * Loading.
 */
package jp.co.obnoto.mangapark.ui.store.list.new_issue

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import newmagazine.NewMagazineUiState
import jp.co.obnoto.mangapark.model.Issue
import jp.co.obnoto.mangapark.model.MangaViewerType
import jp.co.obnoto.mangapark.model.request.MangaViewerRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.Tracker
import common.LoadStatus
import common.SpecialEvent
import magazineusecase.GetMagazineIndexByLastUpdatedUseCase
import result.ApiResult

class NewMagazineListViewModel(private val getMagazineIndexByLastUpdatedUseCase: GetMagazineIndexByLastUpdatedUseCase,
                               private val tracker2: Tracker): ViewModel() {

    private val uiState = MutableStateFlow(NewMagazineUiState())

    private val _events = MutableLiveData<SpecialEvent<NewMagazineListEvent>>()
    val events: LiveData<SpecialEvent<NewMagazineListEvent>> = _events

    val uiStateFlow = uiState.asStateFlow()

    /**
     * Pull-to-refresh sets Loading and every other caller sets Idle; both outcomes end in Loaded,
     * so the status always settles once the use case returns.
     */
    private fun loadIssues(isPullToRefresh: Boolean = false) {
        uiState.update {
            it.copy(loadStatus = when(isPullToRefresh) {
                true -> LoadStatus.Loading
                false -> LoadStatus.Idle
            })
        }

        // The coroutine is tied to viewModelScope, and concurrent reloads are not merged, so
        // whichever response arrives last decides the final state.
        viewModelScope.launch {
            when(val response = getMagazineIndexByLastUpdatedUseCase.execute()) {
                is ApiResult.Success -> {
                    uiState.update {
                        it.copy(
                                loadStatus = LoadStatus.Loaded,
                                magazineIndex = response.value,
                                error = null
                        )
                    }

                    // 次ページが存在する場合
                    if(response.value.hasNext) {
                        // Posted only on Success and only when the fresh index reports hasNext, so
                        // a failed load never triggers it.
                        _events.postValue(SpecialEvent(NewMagazineListEvent.Refresh))
                    }
                }
                is ApiResult.Failure -> {
                    // magazineIndex is left as it was, so earlier data survives a failed reload
                    // and onIssueSelected keeps working.
                    uiState.update {
                        it.copy(
                                loadStatus = LoadStatus.Loaded,
                                error = response.value
                        )
                    }
                }
            }
        }
    }

    fun onMagazineClick(id: Int) {
        _events.postValue(SpecialEvent(NewMagazineListEvent.MagazineClick(id)))
    }

    /**
     * Only emits an event; it does not itself call loadIssues or clear the error.
     */
    fun onErrorRetry() {
        _events.postValue(SpecialEvent(NewMagazineListEvent.ErrorRetry))
    }

    fun onIssueSelected(issue: Issue) {
        // Returns silently while no index has loaded yet, so a selection made before the first
        // Success is dropped.
        val magazineIndex = uiState.value.magazineIndex ?: return
        _events.postValue(SpecialEvent(NewMagazineListEvent.IssueDetail(issue, magazineIndex.detailData)))
    }

    fun onReadMagazine(id: Int) {
        // The three viewer handlers differ only in the first two boolean flags: false/true here,
        // true/true in onIssueRead and true/false in onIssuePreview. This one also takes a raw id
        // instead of an Issue.
        val request = MangaViewerRequest.create(id, false, true, false, MangaViewerType.MAGAZINE)

        _events.postValue(SpecialEvent(NewMagazineListEvent.Viewer(request)))
    }

    fun onIssueRead(issue: Issue) {
        val request = MangaViewerRequest.create(issue.id, true, true, false, MangaViewerType.MAGAZINE)

        _events.postValue(SpecialEvent(NewMagazineListEvent.Viewer(request)))
    }

    /**
     * Clears the error before reloading so the old failure is not shown while the new request
     * runs; the status goes to Idle, not Loading.
     */
    fun onRefreshComplete() {
        uiState.update {
            it.copy(error = null)
        }

        loadIssues()
    }

    fun onIssuePreview(issue: Issue) {
        val request = MangaViewerRequest.create(issue.id, true, false, false, MangaViewerType.MAGAZINE)

        _events.postValue(SpecialEvent(NewMagazineListEvent.Viewer(request)))
    }

    fun trackScreenView() = tracker2.track(AnalyticsEvent.NewMagazineListScreenView)

    fun stopLoading() = loadIssues()

    fun onPullToRefresh() = loadIssues(true)
}
