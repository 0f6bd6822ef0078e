/*
 * Runs the issue viewer screen. It loads a chapter's viewer data and tracks the current page in
 * either single-page or spread layout. It also keeps reading progress and the stored last-read
 * page number in step with page changes. The view calls the public handlers and observes the
 * LiveData fields; one-shot commands reach it as SpecialEvent values on uiEvent. loadRequest or
 * restoreState must run first, because most handlers read mangaViewerRequest or the success value
 * of viewerState and do nothing when either is missing. Actions that leave the viewer go through
 * closeViewer, which calls the close use case and then runs a queued callback from pendingActions.
 */
package jp.co.obnoto.mangapark.ui.magazine.issue.viewer

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import viewer.ClearLastReadPageNumberUseCase
import viewer.CloseViewerUseCase
import viewer.SaveLastReadPageNumberUseCase
import viewer.SaveViewerViewsUseCase
import jp.co.obnoto.mangapark.data.model.ParkRequest.ViewerCloseRequest
import jp.co.obnoto.mangapark.model.BillingItem
import jp.co.obnoto.mangapark.model.Event
import jp.co.obnoto.mangapark.model.Issue
import jp.co.obnoto.mangapark.model.RewardTargetType
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.MangaViewerRequest
import jp.co.obnoto.mangapark.model.toIssueItem
import kotlinx.coroutines.launch
import lb.Tracker2
import mj.SaveViewerViewingDaysUseCase
import mj.ShouldInAppReviewUseCase
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import storeusecase.MagazineViewerViewUseCase
import qd.LastReadPage
import qd.PageEntry
import qd.ReadingProgress
import qd.IssueSaleType
import qd.findReadingItem
import qd.isReadingItemRead
import qd.replaceReadingItem
import qd.toSingleIndex
import qd.toSpreadIndex
import td.ViewerTarget
import ub.countSinglePages
import ub.countSpreadPages
import tracking.reportChapterView
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.successOrNull

/**
 * Also acts as a lifecycle observer: onCreate records viewing days and views, and onResume reports
 * a chapter view through the tracker.
 */
class IssueViewerViewModel(
    private val getMagazineViewerViewUseCase: MagazineViewerViewUseCase,
    private val saveLastReadPageNumberUseCase: SaveLastReadPageNumberUseCase,
    private val findLastReadPageNumberUseCase: TitleListState,
    private val clearLastReadPageNumberUseCase: ClearLastReadPageNumberUseCase,
    private val saveViewerViewingDaysUseCase: SaveViewerViewingDaysUseCase,
    private val shouldInAppReviewUseCase: ShouldInAppReviewUseCase,
    private val closeViewerUseCase: CloseViewerUseCase,
    private val tracker: Tracker2,
    private val saveViewerViewsUseCase: SaveViewerViewsUseCase
) : ViewModel(), DefaultLifecycleObserver {

    companion object

    // region LiveData

    // loading state
    private val loadingState = MutableLiveData<LoadStatus>()
    /**
     * Set to Idle when a save, clear or load coroutine starts and to Loaded when it finishes;
     * closing the viewer does not touch it.
     */
    val loadingStateData: LiveData<LoadStatus> = loadingState

    // viewer state
    private val viewerState = MutableLiveData<ApiResult<IssueViewerState>>()
    /**
     * Holds either the failure returned by the viewer use case or a success whose index fields and
     * reading progress were rewritten from the last-read page in loadChapter.
     */
    val viewerStateData: LiveData<ApiResult<IssueViewerState>> = viewerState

    // ui event
    private val uiEvent = MutableLiveData<SpecialEvent<ViewerEvent>>()
    /**
     * Every command to the view passes through here. If several events are set in one call while
     * no observer is active, LiveData delivers only the last one.
     */
    val uiEventData: LiveData<SpecialEvent<ViewerEvent>> = uiEvent

    // is spread mode
    private val doublePageMode = MutableLiveData<Boolean>(false)
    /**
     * Starts as false, so toggleSpreadMode always reaches one of its two switch branches unless
     * the value is later set to null.
     */
    val doublePageModeData: LiveData<Boolean> = doublePageMode

    // page index
    private val pageIndexState = MutableLiveData(0)
    /**
     * Written only in updatePageState; it mirrors spreadPageIndex in spread mode and
     * singlePageIndex otherwise.
     */
    val pageIndexData: LiveData<Int> = pageIndexState

    // single page index
    private val pageCountState = MutableLiveData(0)
    /**
     * In spread mode this receives the single-page index that the current spread maps to; in
     * single mode it receives singlePageIndex.
     */
    val pageCountData: LiveData<Int> = pageCountState

    // endregion

    // region State fields

    var mangaViewerRequest: MangaViewerRequest? = null
        /**
         * Assigned only by loadRequest, which restoreState also calls. openChapter builds a new
         * request but only emits it and never stores it here.
         */
        private set
    /**
     * Set to true by enableAutoAdvance and to false by disableAutoAdvance; toggleAutoAdvance flips
     * it.
     */
    private var isFirstPageShown = true
    /**
     * onPageSelected writes the same position into both indices. Only the one for the current mode
     * is meaningful, and the switch methods convert between them.
     */
    private var spreadPageIndex = 0
    private var singlePageIndex = 0
    /**
     * Works as a stack, because runPendingAction removes the last entry. A callback queued before
     * a ReturnToViewer action therefore waits until dismissPending runs it.
     */
    private val pendingActions = ArrayDeque<() -> Unit>()
    /**
     * A separate copy of the progress that is set on load, on page refresh and on notification. It
     * is passed into ShowSpreadPage and ShowSinglePage, and it is not the copy held inside
     * viewerState.
     */
    private var readingProgress: ReadingProgress? = null

    // endregion

    // region Route handlers

    fun onEvent(event: Event) {
        // Closes the viewer first; the event is emitted only after the close call succeeds.
        closeViewerThenEmit(event)
    }

    /**
     * Clamps the item index to the last single page, so with 10 pages an item index of 12 becomes
     * 9.
     */
    fun onReadingItemSelected(readingItem: ReadingProgress.ReadingItem) {
        val index = if (pageCount - 1 >= readingItem.index) {
            readingItem.index
        } else {
            pageCount - 1
        }
        // Updates the progress held in the loaded state rather than the readingProgress field.
        // Nothing is notified when no state has loaded yet.
        val newData = viewerState.value?.successOrNull()?.readingProgress?.let {
            it.replaceReadingItem(readingItem)
        }
        if (newData != null) {
            setReadingProgressAndNotify(newData)
        }
        // Page positions are single-page indices, so spread mode first maps the index to its
        // spread. Without loaded spread pages, no page change is posted.
        if (doublePageMode.value == true) {
            val spreadIndex = viewerState.value
                ?.successOrNull()?.spreadPages?.let {
                    it.toSpreadIndex(index)
                }

            if (spreadIndex != null) {
                postPageChanged(spreadIndex, false)
            }
        } else {
            postPageChanged(index, false)
        }

        // Emitted whether or not a page change was posted above.
        uiEvent.value = SpecialEvent(ViewerEvent.ReadingItemSelected)
    }

    fun onGenreSelected(titleId: Int, titleGenre: TitleGenre) {
        closeViewerThenEmit(
            Event.forRewardTarget(
                RewardTargetType.TITLE, titleGenre, titleId
            )
        )
    }

    /**
     * An available issue opens at its start chapter and replaces the current viewer; otherwise the
     * billing item of the loaded state is offered alongside it.
     */
    fun onIssueSelected(issue: Issue) {
        if (issue.isAvailable) {
            openChapter(issue.startChapterId, useReplace = true, showSpread = true)
        } else {
            showBillingItem(
                issue,
                viewerState.value?.successOrNull()?.billingItem
            )
        }
    }

    /**
     * The order of steps matters: indices first, then page LiveData, then the progress refresh,
     * which reads those indices. The end-page checks and the last-read save come after that.
     */
    fun onPageSelected(position: Int) {
        singlePageIndex = position
        spreadPageIndex = position
        updatePageState()
        refreshReadingProgress()

        if (doublePageMode.value == true) {
            val isEnd =
                viewerState.value?.successOrNull()?.isSpreadLocked(position)
                    ?: false
            if (isEnd) {
                uiEvent.value = SpecialEvent(ViewerEvent.ShowEndOfBook)
            } else {
                val list =
                    viewerState.value?.successOrNull()?.spreadPages?.entries
                        ?: return
                // getOrNull yields null when position equals the size, so only an EndPage entry
                // inside the list enables auto advance.
                if (position <= list.size && list.getOrNull(position) is PageEntry.EndPage) {
                    enableAutoAdvance()
                }
            }
        } else {
            val isEnd =
                viewerState.value?.successOrNull()?.isSingleLocked(position)
                    ?: false
            if (isEnd) {
                uiEvent.value = SpecialEvent(ViewerEvent.ShowEndOfBook)
            } else {
                val list =
                    viewerState.value?.successOrNull()?.singlePages?.entries
                        ?: return
                // Same check for single mode, matched against SingleEndPage instead of EndPage.
                if (position <= list.size && list.getOrNull(position) is PageEntry.SingleEndPage) {
                    enableAutoAdvance()
                }
            }
        }
        // Index 0, which includes any out-of-range position, clears the stored last-read page
        // instead of saving it. For example, single position 5 of 20 saves 5, while position 25
        // clears.
        val newPageIndex = computeCurrentPageIndex()
        if (newPageIndex == 0) {
            clearLastReadPage()
        } else {
            loadPage(newPageIndex)
        }
    }

    fun loadRequest(request: MangaViewerRequest) {
        mangaViewerRequest = request
        // The request is stored before loading because loadChapter and later saves read its
        // chapterId.
        loadChapter(ViewerTarget(request.chapterId, request.useReplace, request.showSpread))
    }

    /**
     * Reloads with the stored request and does nothing before the first loadRequest.
     */
    fun loadCurrentChapter() {
        mangaViewerRequest?.let {
            loadChapter(ViewerTarget(it.chapterId, it.useReplace, it.showSpread))
        }
    }

    fun openChapterQuietly(chapterId: Int) {
        openChapter(chapterId, useReplace = false, showSpread = false)
    }

    /**
     * Differs from openChapterQuietly only in passing showSpread = true.
     */
    fun openChapterSilently(chapterId: Int) {
        openChapter(chapterId, useReplace = false, showSpread = true)
    }

    fun requestClose() = requestCloseViewer()

    fun goToPreviousPage() {
        if (doublePageMode.value == true) {
            if (spreadPageIndex > 0) {
                // The pre-decrement updates the field before the event is emitted, so the stored
                // index matches the page requested with smooth scroll.
                postPageChanged(--spreadPageIndex, true)
            }
        } else {
            if (singlePageIndex > 0) {
                postPageChanged(--singlePageIndex, true)
            }
        }
    }

    fun goToNextPage() {
        if (doublePageMode.value == true) {
            // The bound is the number of spread entries, so the last spread is index count - 1.
            if (spreadPageIndex + 1 < spreadPageCount) {
                postPageChanged(++spreadPageIndex, true)
            }
        } else {
            if (singlePageIndex + 1 < pageCount) {
                postPageChanged(++singlePageIndex, true)
            }
        }
    }

    fun jumpToPage(index: Int) {
        // Posts without smooth scroll and leaves both stored indices unchanged; only
        // onPageSelected writes them from a position.
        postPageChanged(index)
    }

    fun showReadingProgress() {
        uiEvent.value = SpecialEvent(ViewerEvent.ShowReadingProgress)
    }

    fun toggleSpreadMode() {
        // A null mode matches the else branch and does nothing.
        when (doublePageMode.value) {
            true -> switchToSingleMode()
            false -> switchToDoubleMode()
            else -> {}
        }
    }

    fun toggleAutoAdvance() {
        if (isFirstPageShown) disableAutoAdvance() else enableAutoAdvance()
    }

    fun closeToPreviousIssue() {
        viewerState.value?.successOrNull()?.prevIssue?.let {
            closeViewerThenOpenIssue(it)
        }
    }

    fun closeToNextIssue() {
        viewerState.value?.successOrNull()?.nextIssue?.let {
            closeViewerThenOpenIssue(it)
        }
    }

    /**
     * Moves on only for the five listed sale types. Any other type, or a missing issue or next
     * issue, leaves the viewer open.
     */
    fun closeIfFreeToNextIssue() {
        val issue = viewerState.value?.successOrNull()?.issue ?: return
        val nextIssue = viewerState.value?.successOrNull()?.nextIssue ?: return

        when (issue.saleType) {
            IssueSaleType.PURCHASED,
            IssueSaleType.FREE_READ,
            IssueSaleType.FREE_READ_AND_TIME_SALE,
            IssueSaleType.TIME_SALE,
            IssueSaleType.TIME_SALE_AND_TRIAL_READ -> {
                closeViewerThenOpenIssue(nextIssue)
            }
            else -> {}
        }
    }

    fun showPageSelector(currentPage: Int) {
        uiEvent.value = SpecialEvent(
            ViewerEvent.ShowPageSelector(currentPage)
        )
    }

    fun showSeekPosition(progress: Int) {
        uiEvent.value = SpecialEvent(ViewerEvent.SeekPosition(progress))
    }

    fun onScrollChanged(progress: Float, offset: Float) {
        uiEvent.value = SpecialEvent(ViewerEvent.ScrollChanged(progress, offset))
    }

    fun onIssueOpened(issue: Issue) {
        // Same branching as onIssueSelected, written with named arguments.
        if (issue.isAvailable) {
            openChapter(
                chapterId = issue.startChapterId,
                useReplace = true,
                showSpread = true
            )
        } else {
            showBillingItem(first = issue, second = viewerState.value?.successOrNull()?.billingItem)
        }
    }

    fun dismissPending() {
        // After closeViewer queued ReturnToViewer, this runs the deferred callback, such as
        // opening the next issue.
        runPendingAction()
    }

    // endregion

    // region Lifecycle observers

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // Both use cases run on every creation of the observed owner, synchronously on the calling
        // thread.
        saveViewerViewingDaysUseCase.execute()
        saveViewerViewsUseCase.execute()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // A chapter view is reported on every resume, and again after each successful load.
        trackChapterView()
    }

    fun saveState(outState: Bundle) {
        // restoreState reads this same key, so the two must stay in step.
        outState.putParcelable("manga_viewer_request", mangaViewerRequest)
    }

    fun restoreState(bundle: Bundle?) {
        bundle?.let {
            // The safe cast turns a missing value or any other Parcelable type into null, in which
            // case nothing is loaded.
            val request =
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>("manga_viewer_request") as? MangaViewerRequest
            if (request != null) {
                // Restoring reloads the whole chapter rather than reusing any previous viewer
                // state.
                loadRequest(request)
            }
        }
    }

    // endregion

    // region Spread mode

    private fun switchToDoubleMode() {
        // The mode is set before the index conversion so that the later updatePageState takes the
        // spread branch. Without spread pages, the index falls back to 0.
        doublePageMode.value = true
        spreadPageIndex = viewerState.value?.successOrNull()
            ?.spreadPages?.toSpreadIndex(singlePageIndex) ?: 0
        viewerState.value?.let {
            it.successOrNull()?.let { successState ->
                uiEvent.value = SpecialEvent(
                    ViewerEvent.ShowSpreadPage(
                        issue = successState,
                        position = spreadPageIndex,
                        readingProgress = readingProgress
                    )
                )
            }
        }
        updatePageState()
    }

    private fun switchToSingleMode() {
        // Maps the current spread back to its single-page index, with 0 when no spread pages are
        // loaded.
        doublePageMode.value = false
        singlePageIndex = viewerState.value?.successOrNull()
            ?.spreadPages?.toSingleIndex(spreadPageIndex) ?: 0
        viewerState.value?.let {
            it.successOrNull()?.let { successState ->
                uiEvent.value = SpecialEvent(
                    ViewerEvent.ShowSinglePage(
                        issue = successState,
                        position = singlePageIndex,
                        readingProgress = readingProgress
                    )
                )
            }
        }
        updatePageState()
    }

    // endregion

    // region Private helpers

    private fun updatePageState() {
        // A null mode leaves page LiveData and counts untouched.
        doublePageMode.value ?: return
        when (doublePageMode.value) {
            true -> {
                // In spread mode the count LiveData gets the single index of the current spread,
                // while the PageCount event carries the spread page count.
                pageCountState.value = viewerState.value?.successOrNull()
                    ?.spreadPages?.toSingleIndex(spreadPageIndex) ?: 0
                val pageCount = viewerState.value?.successOrNull()
                    ?.spreadPages?.countSpreadPages() ?: 0
                uiEvent.value = SpecialEvent(
                    ViewerEvent.PageCount(pageCount)
                )
                pageIndexState.value = spreadPageIndex
            }
            else -> {
                // In single mode both the index and count LiveData receive singlePageIndex; the
                // PageCount event carries the single page count.
                pageCountState.value = singlePageIndex
                val pageCount = viewerState.value?.successOrNull()
                    ?.singlePages?.countSinglePages() ?: 0
                uiEvent.value = SpecialEvent(
                    ViewerEvent.PageCount(pageCount)
                )
                pageIndexState.value = singlePageIndex
            }
        }
    }

    private fun clearLastReadPage() {
        loadingState.value = LoadStatus.Idle
        viewModelScope.launch {
            // Falls back to chapter id 0 when no request has been stored.
            clearLastReadPageNumberUseCase.execute(
                mangaViewerRequest?.chapterId ?: 0
            )
            loadingState.value = LoadStatus.Loaded
        }
    }

    private fun postPageChanged(index: Int, smoothScroll: Boolean = false) {
        uiEvent.value = SpecialEvent(
            ViewerEvent.PageChanged(index, smoothScroll)
        )
    }

    private fun showNotice() {
        uiEvent.value = SpecialEvent(ViewerEvent.ShowNotice)
    }

    /**
     * The lambda receives the request and issue from reportChapterView. It sends the chapter id,
     * trial flag and issue name with the ISSUE_VIEWER screen.
     */
    private fun trackChapterView() {
        reportChapterView(
            request = mangaViewerRequest,
            issue = viewerState.value?.successOrNull()?.issue
        ) { request, thisIssue ->
            tracker.track(
                screen = Tracker2.Screen.ISSUE_VIEWER,
                params = listOf(
                    Tracker2.Param.ChapterId("chapter_id", request.chapterId),
                    Tracker2.Param.IsTrial("is_trial", request.isTrial),
                    Tracker2.Param.ChapterName("chapter_name", thisIssue.name)
                )
            )
        }
    }

    private fun disableAutoAdvance() {
        isFirstPageShown = false
        uiEvent.value = SpecialEvent(ViewerEvent.DisableAutoAdvance)
    }

    private fun setReadingProgressAndNotify(progress: ReadingProgress) {
        // The field is updated before the event so that later mode switches pass the same
        // progress.
        readingProgress = progress
        uiEvent.value = SpecialEvent(
            ViewerEvent.ReadingProgressChanged(
                progress = progress,
                isSpreadMode = doublePageMode.value == true
            )
        )
    }

    private fun runPendingAction() {
        // An empty queue does nothing; otherwise the newest action is removed before it runs.
        pendingActions.removeLastOrNull()?.invoke()
    }

    private fun refreshReadingProgress() {
        // Needs both a loaded state and an existing progress field; otherwise nothing changes.
        val newProgress = computeReadingProgress() ?: return
        val currentProgress = readingProgress ?: return
        // Takes the index of the first read item in the new progress, or 0 when none is read.
        val currentLastRead = newProgress.items
            .firstOrNull { it.isRead }?.index ?: 0
        // The new progress is published only when the stored progress already reports that index
        // as read.
        if (currentProgress.isReadingItemRead(currentLastRead)) {
            setReadingProgressAndNotify(newProgress)
        }
    }

    private fun enableAutoAdvance() {
        isFirstPageShown = true
        uiEvent.value = SpecialEvent(ViewerEvent.EnableAutoAdvance)
    }

    private fun showBillingItem(first: Issue, second: BillingItem?) {
        uiEvent.value = SpecialEvent(
            ViewerEvent.ShowBillingItem(
                issue = first.toIssueItem(),
                billingItem = second
            )
        )
    }

    /**
     * Builds on the progress inside the loaded state, not on the readingProgress field. The item
     * for the current page is swapped into it through replaceReadingItem.
     */
    private fun computeReadingProgress(): ReadingProgress? {
        val successState = viewerState.value?.successOrNull()
            ?: return null
        return when (doublePageMode.value) {
            true -> {
                val item = successState.spreadPages
                    ?.entries?.getOrNull(spreadPageIndex)
                when (item) {
                    is PageEntry.SpreadPage -> {
                        successState.readingProgress
                            .findReadingItem(item.first.index)
                            ?.let { successState.readingProgress.replaceReadingItem(it) }
                            ?: successState.readingProgress
                                .findReadingItem(item.second.index)
                                ?.let { successState.readingProgress.replaceReadingItem(it) }
                            ?: successState.readingProgress
                    }
                    is PageEntry.LastPage -> {
                        successState.readingProgress
                            .findReadingItem(pageCount - 1)
                            ?.let { successState.readingProgress.replaceReadingItem(it) }
                            ?: successState.readingProgress
                    }
                    else -> successState.readingProgress
                }
            }
            else -> {
                // Single mode looks up the item at singlePageIndex directly.
                successState.readingProgress.findReadingItem(singlePageIndex)
                    ?.let { successState.readingProgress.replaceReadingItem(it) }
                    ?: successState.readingProgress
            }
        }
    }

    private fun computeCurrentPageIndex(): Int {
        return viewerState.value
            ?.successOrNull()
            ?.let {
                when (doublePageMode.value) {
                    true -> {
                        // An index past the spread count maps to 0, and onPageSelected then clears
                        // the last-read page. For example, spreadCount 8 with index 8 gives 0.
                        if (spreadPageIndex < it.spreadCount) {
                            it.spreadPages?.toSingleIndex(spreadPageIndex) ?: 0
                        } else {
                            0
                        }
                    }
                    else -> {
                        // The same range rule applies in single mode, using singleCount.
                        if (singlePageIndex < it.singleCount) {
                            singlePageIndex
                        } else {
                            0
                        }
                    }
                }
            }
            ?: 0
    }

    private fun loadPage(pageNumber: Int) {
        loadingState.value = LoadStatus.Idle
        viewModelScope.launch {
            // Saves the single-page index as the page number, with chapter id 0 when no request
            // has been stored.
            saveLastReadPageNumberUseCase.execute(
                LastReadPage(
                    chapterId = mangaViewerRequest?.chapterId ?: 0,
                    pageNumber = pageNumber
                )
            )
            loadingState.value = LoadStatus.Loaded
        }
    }

    private fun loadChapter(target: ViewerTarget) {
        loadingState.value = LoadStatus.Idle
        viewModelScope.launch {
            // The last-read page is looked up before the viewer data is fetched, and both results
            // are used below.
            val lastPage = findLastReadPageNumberUseCase.execute(target.chapterId)
            val viewerState = getMagazineViewerViewUseCase.execute(target)

            when (viewerState) {
                is ApiResult.ApiResultSuccess -> {
                    val value = viewerState.value
                    // DISABLE shows a notice and keeps the progress. TRIAL marks the first item
                    // read. PURCHASED swaps in the item at the last-read page.
                    val newReadingProgress = when (value.readingProgress.mode) {
                        ReadingProgress.ReadingMode.DISABLE -> {
                            showNotice()
                            value.readingProgress
                        }
                        ReadingProgress.ReadingMode.TRIAL -> {
                            value.readingProgress.items.firstOrNull()
                                ?.copy(isRead = true)
                                ?.let {
                                    value.readingProgress.replaceReadingItem(it)
                                } ?: value.readingProgress
                        }
                        ReadingProgress.ReadingMode.PURCHASED -> {
                            value.readingProgress.findReadingItem(lastPage.pageNumber)
                                ?.let { value.readingProgress.replaceReadingItem(it) }
                                ?: value.readingProgress
                        }
                    }
                    readingProgress = newReadingProgress
                    // Only the state's copy of the indices is rewritten here; the ViewModel's
                    // spreadPageIndex and singlePageIndex keep their previous values.
                    val result = value.copy(
                        singlePageIndex = lastPage.pageNumber,
                        spreadPageIndex = value.spreadPages
                            ?.toSpreadIndex(lastPage.pageNumber) ?: 0,
                        readingProgress = newReadingProgress
                    )
                    // Qualified because the local viewerState result shadows the LiveData
                    // property.
                    this@IssueViewerViewModel.viewerState.value = ApiResult.ApiResultSuccess(result)
                    trackChapterView()
                }
                is ApiResult.ApiResultFailure -> {
                    // On failure the result is stored as is, and the readingProgress field keeps
                    // its previous value.
                    this@IssueViewerViewModel.viewerState.value = viewerState
                }
            }
            loadingState.value = LoadStatus.Loaded
        }
        // Runs synchronously, before the coroutine above finishes loading.
        enableAutoAdvance()
    }

    /**
     * Callers pass the action to run once the close call has succeeded.
     */
    private fun closeViewer(request: ViewerCloseRequest, callback: () -> Unit) {
        viewModelScope.launch {
            val response = closeViewerUseCase.execute(request.chapterId, withRecommend = true)
            when (response) {
                is ApiResult.ApiResultSuccess -> {
                    // The callback is queued first. If a review prompt is also needed,
                    // ReturnToViewer is queued after it and runs first, leaving the callback for
                    // dismissPending.
                    pendingActions.add(callback)
                    if (shouldInAppReviewUseCase.execute() && request.needsConfirmation) {
                        pendingActions.add {
                            uiEvent.value = SpecialEvent(ViewerEvent.ReturnToViewer)
                        }
                    }
                    runPendingAction()
                }
                is ApiResult.ApiResultFailure -> {
                    val error = response.error
                    // Registers a retry that repeats the same close with the same callback, then
                    // posts the error through postValue.
                    error.retry {
                        closeViewer(request, callback)
                    }
                    uiEvent.postValue(
                        SpecialEvent(
                            ViewerEvent.ShowError(error)
                        )
                    )
                }
            }
        }
    }

    /**
     * Only runs when a request is stored. The billing item is read when the callback runs, after
     * the close has succeeded.
     */
    private fun closeViewerThenOpenIssue(issue: Issue) {
        mangaViewerRequest?.let {
            closeViewer(ViewerCloseRequest(it.chapterId, false)) {
                if (issue.isAvailable) {
                    openChapter(issue.startChapterId, useReplace = true, showSpread = true)
                } else {
                    showBillingItem(issue, viewerState.value?.successOrNull()?.billingItem)
                }
            }
        }
    }

    /**
     * Also a no-op when no request is stored.
     */
    private fun closeViewerThenEmit(e: Event) {
        mangaViewerRequest?.let {
            closeViewer(ViewerCloseRequest(it.chapterId, false)) {
                emitEvent(e)
            }
        }
    }

    private fun emitEvent(event: Event) {
        uiEvent.value = SpecialEvent(ViewerEvent.EmitEvent(event))
    }

    private fun requestCloseViewer() {
        mangaViewerRequest?.let {
            closeViewer(ViewerCloseRequest(it.chapterId, false)) {
                // The close event goes out only after the close use case succeeds, or after
                // dismissPending when a review prompt was queued first.
                uiEvent.value = SpecialEvent(ViewerEvent.CloseViewer)
            }
        }
    }

    private fun openChapter(chapterId: Int, useReplace: Boolean, showSpread: Boolean) {
        // Chapter id 0 is ignored, and so is a call made before any request was stored.
        if (chapterId == 0) {
            return
        }
        val request = mangaViewerRequest ?: return
        // Only emits the new request; the view opens it. The genre and free-readable flag are
        // carried over from the current request, the trial flag is false, and spread-first follows
        // the current mode.
        uiEvent.value = SpecialEvent(
            ViewerEvent.OpenViewer(
                request = MangaViewerRequest.create(
                    chapterId = chapterId,
                    isTrial = false,
                    useReplace = useReplace,
                    titleGenre = request.titleGenre,
                    showSpreadFirst = doublePageMode.value ?: false,
                    isFreeReadable = request.isFreeReadable,
                    showSpread = showSpread
                )
            )
        )
    }

    // endregion

    // region Page counts

    private val spreadPageCount: Int
        get() = viewerState.value?.successOrNull()?.spreadPages?.entries?.size ?: 0

    /**
     * Counts single page entries and is 0 before a successful load; onReadingItemSelected and
     * computeReadingProgress use it as the last page bound.
     */
    val pageCount: Int
        get() = viewerState.value?.successOrNull()?.singlePages?.entries?.size ?: 0

    // endregion
}
