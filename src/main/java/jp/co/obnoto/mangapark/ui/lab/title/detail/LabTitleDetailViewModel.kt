/*
 * Holds the screen state for one lab title's detail view in a StateFlow and sends one-shot
 * navigation and message events through LiveData wrapped in SpecialEvent. The title id is read
 * once from SavedStateHandle and is passed to every use case call and tracking event. Loading,
 * bookmark changes and sort saves run in viewModelScope coroutines and write their results back
 * into the state with copy. Chapter taps turn the chapter's access type into a viewer request. The
 * share, author, bookmark and sort actions read titleDetail from the current state and do nothing
 * until a reload has stored it.
 */
package jp.co.obnoto.mangapark.ui.lab.title.detail

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import bookmark.AddBookmarkUseCase
import bookmark.DeleteBookmarkUseCase
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import sortorder.SortOrderChange
import domain.AccessType
import domain.SortType
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.model.request.LabChapterViewerRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import labtitle.GetTitleDetailUseCase
import jp.co.obnoto.mangapark.core.common.ApiResult
import sortorder.InsertOrUpdateSortOrderUseCase
import tracking.AnalyticsEvent
import tracking.SearchTrackEvent
import tracking.Tracker
import uistate.ViewState

class LabTitleDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val getLabTitleDetailUseCase: GetTitleDetailUseCase,
    private val addBookmarkUseCase: AddBookmarkUseCase,
    private val deleteBookmarkUseCase: DeleteBookmarkUseCase,
    private val insertOrUpdateSortOrderUseCase: InsertOrUpdateSortOrderUseCase,
    private val tracker2: Tracker
) : ViewModel(), DefaultLifecycleObserver {

    private val _state = MutableStateFlow(ViewState())
    val state = _state.asStateFlow()
    /**
     * requireNotNull throws at construction when the saved state has no "titleId" entry, so every
     * later use of titleId can rely on it being present.
     */
    private val titleId = requireNotNull(savedStateHandle.get<Int>("titleId"))

    // Events Section - Start
    private val _events = MutableLiveData<SpecialEvent<LabTitleEvent>>()
    /**
     * Events are sent with postValue, so any thread may send them. Under LiveData's rules, several
     * posts made before the main thread runs deliver only the last one.
     */
    val events: LiveData<SpecialEvent<LabTitleEvent>> = _events
    // Events Section - End

    fun openTitleDetail() {
        // Posts a share event built from the loaded title's share URL and text. Nothing is posted
        // while the details or their title are still null.
        _state.value.titleDetail?.title?.let { titleDetail ->
            _events.postValue(
                SpecialEvent(
                    LabTitleEvent.OpenShare(
                        titleId = titleId,
                        url = titleDetail.shareUrl,
                        text = titleDetail.shareText
                    )
                )
            )
        }
    }

    fun toggleBookmark() {
        // The current isBookmarked flag picks the call. The flag in state changes only after the
        // use case returns success.
        _state.value.titleDetail?.title?.let { titleDetail ->
            if (titleDetail.isBookmarked) {
                removeBookmark()
            } else {
                addBookmark()
            }
        }
    }

    fun onChapterClicked(chapter: Chapter) {
        // Is false while details are not loaded, because a null reading chapter id never equals
        // chapter.id.
        val isCurrentReadingChapter = (_state.value.titleDetail?.readingChapter?.id == chapter.id)
        // The tap is tracked before openChapter runs, so it is recorded even when the access type
        // opens no viewer.
        tracker2.sendSearchTrack(
            SearchTrackEvent.ChapterTap(
                titleId = titleId,
                chapterId = chapter.id,
                isCurrentReadingChapter = isCurrentReadingChapter
            )
        )
        openChapter(chapter)
    }

    fun onChapterOpened(chapter: Chapter) {
        // Records the chapter's new, locked and read flags as they were when opened, then opens
        // the viewer through the same access-type rules as a tap.
        tracker2.sendSearchTrack(
            SearchTrackEvent.ChapterOpen(
                titleId = titleId,
                chapterId = chapter.id,
                isNew = chapter.isNew,
                isLocked = chapter.isLocked,
                isRead = chapter.isRead
            )
        )
        openChapter(chapter)
    }

    fun openTitleAuthor() {
        // Posts nothing when the title has no author, as well as when the details are not loaded.
        _state.value.titleDetail?.title?.author?.let { authorName ->
            _events.postValue(
                SpecialEvent(
                    LabTitleEvent.OpenAuthor(
                        titleId = titleId,
                        authorName = authorName
                    )
                )
            )
        }
    }

    fun showProgress() {
        // The progress indicator is shown only over loaded content. hideProgress has no such
        // guard, so it can always clear the indicator.
        if (_state.value.titleDetail == null) return
        _state.update { valueState ->
            valueState.copy(isProgressVisible = true)
        }
    }

    fun hideProgress() {
        _state.update { valueState ->
            valueState.copy(isProgressVisible = false)
        }
    }

    fun changeSortType(sortType: SortType) {
        val titleDetail = _state.value.titleDetail ?: return
        // An unchanged sort type returns early, so no redundant save is started.
        if (sortType == titleDetail.sortType) return

        // The list is reordered in state right away. This does not wait for the save launched
        // below, and its result is not read.
        _state.update { valueState ->
            valueState.copy(titleDetail = titleDetail.withSortType(sortType))
        }

        saveSortOrder(
            SortOrderChange(
                titleId = titleId,
                sortType = sortType
            )
        )
    }

    fun finishScreen() {
        // The screen-view event is sent before Finish is posted.
        trackScreenView()
        _events.postValue(SpecialEvent(LabTitleEvent.Finish))
    }

    fun onRefresh() {
        // Clears any earlier error before reloading. The success path in reloadTitleDetail never
        // clears error, so this is the only place it is reset.
        _state.update { valueState ->
            valueState.copy(error = null)
        }
        reload()
    }

    fun reload() {
        reloadTitleDetail(withNotification = false)
    }

    fun reloadWithNotification() {
        reloadTitleDetail(withNotification = true)
    }

    private fun reloadTitleDetail(withNotification: Boolean) {
        // With withNotification true the status becomes Loading. With false it becomes Idle, so a
        // background reload shows no loading status. Both outcomes end in Loaded.
        _state.update { valueState ->
            valueState.copy(
                loadStatus = when (withNotification) {
                    true -> LoadStatus.Loading
                    false -> LoadStatus.Idle
                }
            )
        }
        viewModelScope.launch {
            when (val result = getLabTitleDetailUseCase.execute(titleId)) {
                is ApiResult.Success -> {
                    _state.update { value ->
                        value.copy(
                            loadStatus = LoadStatus.Loaded,
                            titleDetail = result.value
                        )
                    }
                }
                is ApiResult.Failure -> {
                    // On failure the previously loaded titleDetail is kept, and only error is
                    // added beside it.
                    _state.update { value ->
                        value.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
                }
            }
        }
    }

    private fun openChapter(chapter: Chapter) {
        // FREE gives (readAgain false, purchased false), YOMIKAESHI gives (true, false) and
        // PURCHASED gives (true, true). Any other access type posts nothing, so no viewer opens.
        when (chapter.accessType) {
            AccessType.FREE -> launchChapterViewer(chapter.id, false, false)
            AccessType.YOMIKAESHI -> launchChapterViewer(chapter.id, true, false)
            AccessType.PURCHASED -> launchChapterViewer(chapter.id, true, true)
            else -> { /* do nothing */
            }
        }
    }

    private fun launchChapterViewer(chapterId: Int, isReadAgain: Boolean, isPurchased: Boolean) {
        val request = LabChapterViewerRequest(
            chapterId = chapterId,
            isReadAgain = isReadAgain,
            isPurchased = isPurchased
        )
        _events.postValue(SpecialEvent(LabTitleEvent.OpenLabChapterViewer(request)))
    }

    private fun saveSortOrder(sortOrderChange: SortOrderChange) {
        // The save is not awaited and is cancelled together with viewModelScope when the ViewModel
        // is cleared.
        viewModelScope.launch {
            insertOrUpdateSortOrderUseCase.execute(sortOrderChange)
        }
    }

    private fun trackAddBookmark() {
        // Falls back to an empty name when the details are not loaded, so the analytics event is
        // still sent.
        val title = state.value.titleDetail?.title?.name.orEmpty()
        val analyticsEvent = AnalyticsEvent.AddBookmark(titleId, title)
        tracker2.sendAnalytics(analyticsEvent)
    }

    private fun trackScreenView() {
        tracker2.sendSearchTrack(SearchTrackEvent.ViewTitleDetail(titleId))
    }

    private fun addBookmark() {
        // Unlike removeBookmark, adding first resets the status to Idle.
        _state.update { valueState ->
            valueState.copy(loadStatus = LoadStatus.Idle)
        }
        viewModelScope.launch {
            when (val result = addBookmarkUseCase.execute(titleId)) {
                is ApiResult.Success -> {
                    // titleDetail is read when the result arrives, not when the call started. If
                    // the details are null at that moment, the state, including loadStatus, is
                    // left unchanged, but tracking and the success message still run.
                    _state.value.titleDetail?.also { titleDetail ->
                        _state.update { valueState ->
                            valueState.copy(
                                loadStatus = LoadStatus.Loaded,
                                titleDetail = titleDetail.withBookmark(true)
                            )
                        }
                    }
                    trackAddBookmark()
                    _events.postValue(SpecialEvent(LabTitleEvent.ShowMessage(R.string.lab_title_history_add_bookmark)))
                }
                is ApiResult.Failure -> {
                    // A failure leaves the bookmark flag untouched and stores the error in state
                    // in addition to posting the failure message.
                    _state.update { valueState ->
                        valueState.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
                    _events.postValue(SpecialEvent(LabTitleEvent.ShowMessage(R.string.lab_title_history_add_bookmark_failed)))
                }
            }
        }
    }

    private fun removeBookmark() {
        viewModelScope.launch {
            when (val result = deleteBookmarkUseCase.execute(titleId)) {
                is ApiResult.Success -> {
                    // As in addBookmark, the flag flips only if details are present when success
                    // arrives. The success message is posted either way.
                    _state.value.titleDetail?.also { titleDetail ->
                        _state.update { valueState ->
                            valueState.copy(
                                loadStatus = LoadStatus.Loaded,
                                titleDetail = titleDetail.withBookmark(false)
                            )
                        }
                    }
                    _events.postValue(SpecialEvent(LabTitleEvent.ShowMessage(R.string.lab_title_history_remove_bookmark)))
                }
                is ApiResult.Failure -> {
                    // The failed removal keeps isBookmarked true, so the next toggle tries removal
                    // again.
                    _state.update { valueState ->
                        valueState.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error
                        )
                    }
                    _events.postValue(SpecialEvent(LabTitleEvent.ShowMessage(R.string.lab_title_history_remove_bookmark_failed)))
                }
            }
        }
    }
}
