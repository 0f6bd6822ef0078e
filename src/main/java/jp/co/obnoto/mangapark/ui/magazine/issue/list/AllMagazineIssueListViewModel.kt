/*
 * Holds the state of a magazine's issue list screen and turns user actions into one-shot events.
 * Every load goes through fetchIndex, which fetches the index for the magazineId taken from saved
 * state. It writes the load status, pages or error into a StateFlow and may post a LoadNextPage
 * event. Opening an issue, a preview or the viewer is forwarded as a SpecialEvent on a LiveData
 * for the screen to consume. A view is tracked after any reload that does not show progress, or
 * when reloadTrack asks for it.
 */
package jp.co.obnoto.mangapark.ui.magazine.issue.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiResult
import common.LoadStatus
import common.SpecialEvent
import issuelist.IssueListState
import jp.co.obnoto.mangapark.model.Issue
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.MangaViewerRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.Tracker
import usecase.GetMagazineIndexUseCase

class AllMagazineIssueListViewModel(
    savedStateHandle: SavedStateHandle,
    private val getMagazineIndexUseCase: GetMagazineIndexUseCase,
    private val tracker2: Tracker
) : ViewModel() {
    private val _state = MutableStateFlow(IssueListState())
    val state = _state.asStateFlow()

    private val _event = MutableLiveData<SpecialEvent>()
    val event: LiveData<SpecialEvent> = _event

    /**
     * requireNotNull throws at construction if the saved state has no "magazineId", so the screen
     * must supply it.
     */
    private val magazineId: Int = requireNotNull(savedStateHandle["magazineId"])

    /**
     * load shows Loading and skips tracking on success, while reloadIndex keeps Idle and tracks
     * once the fetch succeeds.
     */
    fun load() = fetchIndex(showProgress = true)

    fun reloadIndex() = fetchIndex()

    fun reloadTrack() = trackCurrentIssue()

    fun openIssue(issueId: Int) {
        _event.postValue(SpecialEvent(MagazineIssueListEvent.OpenIssue(issueId)))
    }

    fun showPreview(issue: Issue) {
        // Until a fetch has stored pages, the preview request is dropped and no event is posted.
        val pageNumber = _state.value.pages?.pageNumber ?: return
        _event.postValue(SpecialEvent(MagazineIssueListEvent.ShowPreview(issue, pageNumber)))
    }

    fun openViewer(request: MangaViewerRequest) {
        _event.postValue(SpecialEvent(MagazineIssueListEvent.OpenViewer(request)))
    }

    fun openIssueViewer(issue: Issue) {
        // Both viewer requests pass the issue id as titleId with the MAGAZINE genre. This one sets
        // firstChapter to true, and openIssueViewerPreview sets it to false.
        val request = MangaViewerRequest.create(
            titleId = issue.id,
            chapter = true,
            firstChapter = true,
            allChapterRead = false,
            titleGenre = TitleGenre.MAGAZINE
        )
        _event.postValue(SpecialEvent(MagazineIssueListEvent.OpenViewer(request)))
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
        // The refetch runs without progress, so a success here also sends tracking.
        fetchIndex()
    }

    fun openIssueViewerPreview(issue: Issue) {
        val request = MangaViewerRequest.create(
            titleId = issue.id,
            chapter = true,
            firstChapter = false,
            allChapterRead = false,
            titleGenre = TitleGenre.MAGAZINE
        )
        _event.postValue(SpecialEvent(MagazineIssueListEvent.OpenViewer(request)))
    }

    private fun fetchIndex(showProgress: Boolean = false) {
        // For silent reloads the status drops to Idle rather than Loading, so no progress
        // indicator appears.
        val loadStatus = if (showProgress) LoadStatus.Loading else LoadStatus.Idle
        _state.update { it.copy(loadStatus = loadStatus) }

        viewModelScope.launch {
            when (val result = getMagazineIndexUseCase.execute(magazineId)) {
                is ApiResult.Success -> {
                    _state.update {
                        it.copy(loadStatus = LoadStatus.Loaded, pages = result.data)
                    }
                    if (result.data.hasNextPage) {
                        _event.postValue(SpecialEvent(MagazineIssueListEvent.LoadNextPage))
                    }
                    if (!showProgress) trackCurrentIssue()
                }
                is ApiResult.Failure -> {
                    // Pages from an earlier success are kept, and only the status and error
                    // change.
                    _state.update {
                        it.copy(loadStatus = LoadStatus.Loaded, error = result.error)
                    }
                }
            }
        }
    }

    private fun trackCurrentIssue() {
        // Nothing is sent until stored pages have a non-null nextPageKey, and that key is reported
        // as issueId.
        val nextPageKey = state.value.pages?.nextPageKey ?: return
        tracker2.track(
            AnalyticsEvent.MagazineIssueView(
                magazineId = magazineId,
                issueId = nextPageKey
            )
        )
    }
}
