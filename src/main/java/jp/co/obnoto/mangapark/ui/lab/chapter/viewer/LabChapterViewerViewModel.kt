/*
 * Drives the lab chapter viewer. It loads a chapter for a LabChapterViewerRequest, tracks the
 * current page in one of two index spaces (spreads in normal mode, pages in reverse mode), and
 * drives the screen through one-shot SpecialEvent values on events. The ApiResult in
 * chapterResultData is the shared source for page math, sharing, navigation and reverse-mode
 * switching, so these fall back to 0, null or an empty string until a successful result has been
 * published. Closing, chapter jumps and selected events all go through sendCloseRequest, which
 * reports the close before queuing the follow-up action. Use-case calls run in viewModelScope and
 * set loading to Idle and then to Loaded.
 */
package jp.co.obnoto.mangapark.ui.lab.chapter.viewer

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import aj.AddBookmarkUseCase
import aj.DeleteBookmarkUseCase
import viewer.ClearLastReadPageNumberUseCase
import viewer.CloseViewerUseCase
import viewer.SaveLastReadPageNumberUseCase
import viewer.SaveViewerViewsUseCase
import fk.VoteUseCase
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.model.Chapter
import jp.co.obnoto.mangapark.model.Event
import jp.co.obnoto.mangapark.model.MyVote
import jp.co.obnoto.mangapark.model.RewardTargetType
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.LabChapterViewerRequest
import kotlinx.coroutines.launch
import mj.SaveViewerViewingDaysUseCase
import mj.ShouldInAppReviewUseCase
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import oj.GetLabChapterViewerUseCase
import qd.LastReadPage
import qd.PageElement
import qd.fromReversedIndex
import qd.toReversedIndex
import ub.count
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.dataOrNull

/**
 * Each injected use case backs one handler path: loading, voting, bookmarks, last-read page, close
 * reporting, the in-app review check and viewing statistics.
 */
class LabChapterViewerViewModel(
    private val getLabChapterViewerUseCase: GetLabChapterViewerUseCase,
    private val voteUseCase: VoteUseCase,
    private val addBookmarkUseCase: AddBookmarkUseCase,
    private val deleteBookmarkUseCase: DeleteBookmarkUseCase,
    private val saveLastReadPageNumberUseCase: SaveLastReadPageNumberUseCase,
    private val clearLastReadPageNumberUseCase: ClearLastReadPageNumberUseCase,
    private val saveViewerViewingDaysUseCase: SaveViewerViewingDaysUseCase,
    private val shouldInAppReviewUseCase: ShouldInAppReviewUseCase,
    private val closeViewerUseCase: CloseViewerUseCase,
    private val saveViewerViewsUseCase: SaveViewerViewsUseCase
) : ViewModel(), DefaultLifecycleObserver {

    companion object {
        /**
         * Bundle key that saveState writes the request under and restoreState reads it from.
         */
        private const val PARAM_FLAGS = "request"
    }

    /**
     * Set by startViewer or restoreState. While it is null, reloadChapter and every close or
     * navigation path do nothing, and the last-read calls use id 0.
     */
    var request: LabChapterViewerRequest? = null
        private set

    // 表示メニューの表示状態
    private var menuVisible = true

    // ページインデックス
    private var pageIndex: Int = 0
    /**
     * Index into the pages list, used while reverse mode is on; pageIndex indexes spreads instead.
     * onPageChanged writes the same value into both, and the reverse-mode toggles convert one into
     * the other.
     */
    private var reversePageIndex: Int = 0

    /**
     * Follow-up actions queued after a successful close report: first the caller's action, then
     * optionally the review prompt. They are consumed through runPendingActions, which onRetry
     * also calls.
     */
    private val pendingActions = ArrayDeque<() -> Unit>()

    /**
     * Forward page position used for the last-read record. In reverse mode the reverse index is
     * mapped back with fromReversedIndex. An out-of-range index or missing data yields 0, which
     * onPageChanged treats as "clear the record". Example: normal mode, spreadCount 5, pageIndex 7
     * gives 0.
     */
    private val currentPageIndex: Int
        get() {
            val chapterData = chapterResultData.value?.dataOrNull() ?: return 0
            return chapterData.let {
                if (reverseModeData.value == true) {
                    if (reversePageIndex < it.pageCount) {
                        it.pages.fromReversedIndex(reversePageIndex)
                    } else {
                        0
                    }
                } else {
                    if (pageIndex < it.spreadCount) {
                        pageIndex
                    } else {
                        0
                    }
                }
            }
        }
    /**
     * Size of the pages list, 0 before a successful load; it bounds reversePageIndex in
     * onPageNext.
     */
    private val pageCount: Int
        get() {
            val pages = chapterResultData.value?.dataOrNull()?.pages?.items
            return pages?.size ?: 0
        }

    /**
     * Number of spreads, 0 before a successful load; it bounds pageIndex in onPageNext.
     */
    val totalPages: Int
        get() = chapterResultData.value?.dataOrNull()?.spreads?.items?.size ?: 0

    private val loadingData = MutableLiveData<LoadStatus>()
    val loading: LiveData<LoadStatus> = loadingData

    /**
     * Latest load result, read through dataOrNull everywhere, so a failure behaves like having no
     * data.
     */
    private val chapterResultData = MutableLiveData<ApiResult<LabChapterData>>()
    val chapterResult: LiveData<ApiResult<LabChapterData>> = chapterResultData

    /**
     * Written with value on the caller's thread, except on the close-failure path, which uses
     * postValue.
     */
    private val eventsData = MutableLiveData<SpecialEvent<ViewerEvent>>()
    val events: LiveData<SpecialEvent<ViewerEvent>> = eventsData

    /**
     * Starts false and is replaced by startViewer from the request. updatePageState returns early
     * if it is null.
     */
    private val reverseModeData = MutableLiveData(false)
    val reverseMode: LiveData<Boolean> = reverseModeData

    /**
     * Index shown for the current mode: reversePageIndex in reverse mode, pageIndex otherwise.
     */
    private val displayedPageData = MutableLiveData(0)
    val displayedPage: LiveData<Int> = displayedPageData

    /**
     * Progress in forward terms; in reverse mode the reverse index is mapped back, so both modes
     * report progress in the same direction.
     */
    private val progressPageData = MutableLiveData(0)
    val progressPage: LiveData<Int> = progressPageData

    // Vote
    private var myVote: MyVote? = null
    /**
     * Local tally, seeded on load and raised after each successful vote, so the reverse-mode
     * events carry it without a reload.
     */
    private var voteCount: Int = 0

    // ブックマーク
    private var voted: Boolean = false

    /**
     * Reverse mode is set before the load starts, so page-state updates after the load already use
     * the right index space.
     */
    fun startViewer(request: LabChapterViewerRequest) {
        this.request = request
        reverseModeData.value = request.reverseMode
        loadChapter(request)
    }

    /**
     * Only the request is saved; page indices, vote state and menu state are rebuilt after a
     * reload.
     */
    fun saveState(outState: Bundle) {
        outState.putParcelable(PARAM_FLAGS, request)
    }

    /**
     * Nothing is loaded here; a load needs reloadChapter or startViewer. A missing key or a
     * different Parcelable type sets request to null.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            @Suppress("DEPRECATION")
            val parcelable: Parcelable? = savedInstanceState.getParcelable(PARAM_FLAGS)
            request = parcelable as? LabChapterViewerRequest
        }
    }

    fun reloadChapter() {
        request?.let { loadChapter(it) }
    }

    /**
     * Passes the loaded title's id and name, both null before a successful load. TitleSelected is
     * emitted only from the callback given to TitleNavigator.
     */
    fun onTitleClicked() {
        val titleIndex = chapterResultData.value?.dataOrNull()?.titleIndex
        TitleNavigator.navigate(
            titleId = titleIndex?.id,
            titleName = titleIndex?.name
        ) { id, titleName ->
            emitEvent(ViewerEvent.TitleSelected(id, titleName))
        }
    }

    /**
     * Same path as onRetryClicked: a reviewable close report, then CloseViewer.
     */
    fun onCloseClicked() {
        closeViewerWithRetry()
    }

    fun onChapterSelected(chapter: Chapter) {
        navigateToChapter(chapter)
    }

    /**
     * Does nothing without loaded data or a previous chapter; onPreviousChapterTap behaves the
     * same.
     */
    fun onPreviousChapter() {
        chapterResultData.value?.dataOrNull()?.previousChapter?.let { navigateToChapter(it) }
    }

    fun onNextChapter() {
        chapterResultData.value?.dataOrNull()?.nextChapter?.let { navigateToChapter(it) }
    }

    /**
     * Each share handler sends the chapter's SNS text, or an empty string when nothing is loaded.
     */
    fun onShareSns() {
        emitEvent(ViewerEvent.ShareSns(chapterResultData.value?.dataOrNull()?.sns?.text ?: ""))
    }

    fun onShareLine() {
        emitEvent(ViewerEvent.ShareLine(chapterResultData.value?.dataOrNull()?.sns?.text ?: ""))
    }

    fun onShareFacebook() {
        emitEvent(ViewerEvent.ShareFacebook(chapterResultData.value?.dataOrNull()?.sns?.text ?: ""))
    }

    fun onShareOther() {
        emitEvent(ViewerEvent.ShareOther(chapterResultData.value?.dataOrNull()?.sns?.text ?: ""))
    }

    /**
     * The voted flag holds bookmark state here. It is seeded from titleIndex.isVoted on load and
     * flipped only after an add or delete succeeds, so a failed call leaves the next toggle
     * unchanged.
     */
    fun onBookmarkToggled(page: Int) {
        if (voted) {
            deleteBookmark(page)
        } else {
            addBookmark(page)
        }
    }

    /**
     * The event is emitted only after the close report succeeds, and this path never adds the
     * review prompt.
     */
    fun onEventClick(event: Event) {
        closeViewerWithEvent(event)
    }

    /**
     * Builds a title-targeted reward event from the genre and id, then closes exactly like
     * onEventClick.
     */
    fun onTitleGenreSelected(titleId: Int, titleGenre: TitleGenre) {
        closeViewerWithEvent(Event.create(RewardTargetType.TITLE, titleGenre, titleId))
    }

    fun onVoteClicked(voteId: Int) {
        voteChapter(voteId)
    }

    /**
     * Starts the close flow again with a new report.
     */
    fun onRetryClicked() {
        closeViewerWithRetry()
    }

    /**
     * Runs queued post-close work instead of sending a new close request.
     */
    fun onRetry() {
        runPendingActions()
    }

    /**
     * Applies the local vote and count to the loaded data. Without myVote the loaded data is
     * returned as is; the result is null only when nothing is loaded.
     */
    private fun buildChapterState(): LabChapterData? {
        val chapterData = chapterResultData.value?.dataOrNull() ?: return null
        val vote = myVote ?: return chapterData
        return chapterData.copy(myVote = vote, voteCount = voteCount)
    }

    /**
     * The raw result is published even on failure so the screen can show it. Vote and bookmark
     * state are reset only on success, and loading returns to Loaded either way.
     */
    private fun loadChapter(request: LabChapterViewerRequest) {
        viewModelScope.launch {
            loadingData.value = LoadStatus.Idle
            val result = getLabChapterViewerUseCase.execute(request)
            chapterResultData.value = result

            if (result is ApiResult.ApiResultSuccess) {
                result.data.let {
                    setVote(it.myVote, it.voteCount)
                    voted = it.titleIndex.isVoted
                }
            }
            loadingData.value = LoadStatus.Loaded
        }
    }

    /**
     * On success the caller's action is queued before the optional review prompt, then
     * runPendingActions is called. On failure nothing is queued: the error gets a retry callback
     * that repeats this call with the same request and action, and it is sent as ApiErrorOccurred.
     * Example: closeViewerWithRetry with a review due queues CloseViewer, then ShowInAppReview.
     */
    private fun sendCloseRequest(request: ParkRequest.ViewerCloseRequest, action: () -> Unit) {
        viewModelScope.launch {
            loadingData.value = LoadStatus.Idle
            val result = closeViewerUseCase.execute(request.chapterId, true)
            when (result) {
                is ApiResult.ApiResultSuccess -> {
                    pendingActions.add(action)

                    // Both conditions are needed: the use case must report a review is due and the
                    // caller must allow it. Only closeViewerWithRetry passes isReviewable true.
                    val reviewed = shouldInAppReviewUseCase.execute()
                    if (reviewed && request.isReviewable) {
                        pendingActions.add {
                            emitEvent(ViewerEvent.ShowInAppReview)
                        }
                    }

                    runPendingActions()
                }
                is ApiResult.ApiResultFailure -> {
                    result.error.setRetryCallback { sendCloseRequest(request, action) }
                    eventsData.postValue(
                        SpecialEvent(
                            ViewerEvent.ApiErrorOccurred(result.error)
                        )
                    )
                }
                else -> {
                }
            }
            // Set on every outcome, including a failure whose retry is still pending.
            loadingData.value = LoadStatus.Loaded
        }
    }

    private fun closeViewerWithRetry() {
        request?.let {
            val payload = ParkRequest.ViewerCloseRequest(
                chapterId = it.chapterId,
                isReviewable = true
            )
            sendCloseRequest(payload) {
                emitEvent(ViewerEvent.CloseViewer)
            }
        }
    }

    /**
     * Non-reviewable close report, then the event is emitted wrapped in EventSelected.
     */
    private fun closeViewerWithEvent(event: Event) {
        request?.let {
            val payload = ParkRequest.ViewerCloseRequest(
                chapterId = it.chapterId,
                isReviewable = false
            )
            sendCloseRequest(payload) {
                emitEvent(event)
            }
        }
    }

    /**
     * The close report carries the current chapter id, not the target's; the follow-up asks the
     * screen to open the target.
     */
    private fun navigateToChapter(chapter: Chapter) {
        request?.let {
            val payload = ParkRequest.ViewerCloseRequest(
                chapterId = it.chapterId,
                isReviewable = false
            )
            sendCloseRequest(payload) {
                emitViewerRequest(chapter.id)
            }
        }
    }

    /**
     * 前のページへ移動
     */
    fun goToPreviousPage() {
        // In both modes the index stops at 0, so at the first page nothing is emitted.
        if (reverseModeData.value == true) {
            if (reversePageIndex > 0) {
                reversePageIndex--
                emitPageScroll(reversePageIndex, true)
            }
        } else {
            if (pageIndex > 0) {
                pageIndex--
                emitPageScroll(pageIndex, true)
            }
        }
    }

    /**
     * 次のページへ移動
     */
    fun onPageNext() {
        // The bound depends on the mode: page count in reverse, spread count otherwise. Example: 5
        // spreads, pageIndex 4; 4 + 1 < 5 fails, so there is no scroll.
        if (reverseModeData.value == true) {
            if (reversePageIndex + 1 < pageCount) {
                reversePageIndex++
                emitPageScroll(reversePageIndex, true)
            }
        } else {
            if (pageIndex + 1 < totalPages) {
                pageIndex++
                emitPageScroll(pageIndex, true)
            }
        }
    }

    private fun runPendingActions() {
        pendingActions.u()?.invoke()
    }

    /**
     * Runs only if the screen registers this object as a lifecycle observer. It records a viewing
     * day and a view, and starts with the menu shown.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        saveViewerViewingDaysUseCase.execute()
        saveViewerViewsUseCase.execute()
        showMenu()
    }

    /**
     * On success the tally grows only when a vote record exists, but VoteCompleted is sent either
     * way. Example: myVote count 3, voteCount 10 gives count 4, voteCount 11.
     */
    private fun voteChapter(voteId: Int) {
        viewModelScope.launch {
            loadingData.value = LoadStatus.Idle
            val result = voteUseCase.execute(voteId)
            when (result) {
                is ApiResult.ApiResultSuccess -> {
                    myVote?.let { setVote(it.copy(count = it.count + 1), voteCount + 1) }
                    emitEvent(ViewerEvent.VoteCompleted)
                }
                is ApiResult.ApiResultFailure -> {
                    emitEvent(ViewerEvent.ApiErrorOccurred(result.error))
                }
                else -> {}
            }
            loadingData.value = LoadStatus.Loaded
        }
    }

    private fun setVote(vote: MyVote?, voteCount: Int) {
        this.myVote = vote
        this.voteCount = voteCount
    }

    /**
     * Success emits Voted and sets voted, so the next toggle deletes. Failure shows the
     * failed-request message and keeps the flag.
     */
    private fun addBookmark(page: Int) {
        viewModelScope.launch {
            loadingData.value = LoadStatus.Idle
            when (val result = addBookmarkUseCase.execute(page)) {
                is ApiResult.ApiResultSuccess -> {
                    emitEvent(ViewerEvent.Voted)
                    voted = true
                }
                is ApiResult.ApiResultFailure ->
                    emitEvent(ViewerEvent.ShowErrorMessage(R.string.Error_failedRequest))
                else -> {}
            }
            loadingData.value = LoadStatus.Loaded
        }
    }

    /**
     * Mirrors addBookmark: success emits Unvoted and clears voted, and failure uses the
     * delete-failure message.
     */
    private fun deleteBookmark(page: Int) {
        viewModelScope.launch {
            loadingData.value = LoadStatus.Idle
            when (val result = deleteBookmarkUseCase.execute(page)) {
                is ApiResult.ApiResultSuccess -> {
                    emitEvent(ViewerEvent.Unvoted)
                    voted = false
                }
                is ApiResult.ApiResultFailure ->
                    emitEvent(ViewerEvent.ShowErrorMessage(R.string.Error_failedDeleteRequest))
                else -> {}
            }
            loadingData.value = LoadStatus.Loaded
        }
    }

    /**
     * ページインデックス変更時
     */
    fun onPageChanged(page: Int) {
        // Stored in both fields because only the one for the current mode is read, and the toggles
        // convert between them.
        pageIndex = page
        reversePageIndex = page
        updatePageState()
        val chapterData = chapterResultData.value?.dataOrNull()
        // Chapter end is checked in the current mode's index space; it is false without loaded
        // data.
        val isChapterEnd = if (reverseModeData.value == true) {
            chapterData?.isReverseEnd(page) == true
        } else {
            chapterData?.isEnd(page) == true
        }
        if (isChapterEnd) {
            emitEvent(ViewerEvent.ChapterEnd)
        } else {
            // Uses pages in reverse mode and spreads otherwise. Landing on an ad, promotion, end
            // card or last element brings the menu back.
            val pages = when (reverseModeData.value) {
                true -> chapterData?.pages?.items
                false -> chapterData?.spreads?.items
                else -> null
            }
            pages?.let {
                // When page equals the size, getOrNull returns null, which matches no branch.
                if (page <= it.size) {
                    when (it.getOrNull(page)) {
                        is PageElement.Ad,
                        is PageElement.Promotion, is PageElement.EndCard,
                        is PageElement.Last -> showMenu()
                        else -> {}
                    }
                }
            }
        }

        // The last-read record uses the forward index. 0 (first page or out of range) clears the
        // record rather than saving 0.
        val pageIndex = currentPageIndex
        if (pageIndex == 0) {
            clearLastReadPage()
        } else {
            saveLastReadPage(pageIndex)
        }
    }

    /**
     * ページスクロール
     */
    fun scrollToPage(page: Int) {
        emitPageScroll(page, false)
    }

    /**
     * A null mode value leaves the mode unchanged.
     */
    fun onToggleReverse() {
        when (reverseModeData.value) {
            true -> disableReverseMode()
            false -> enableReverseMode()
            else -> {}
        }
    }

    fun onToggleMenu() {
        if (menuVisible) hideMenu() else showMenu()
    }

    fun onPageTapped(x: Float, y: Float) {
        emitEvent(ViewerEvent.PageTapped(x, y))
    }

    fun onPreviousChapterTap() {
        chapterResultData.value?.dataOrNull()?.previousChapter?.let { navigateToChapter(it) }
    }

    private fun showMenu() {
        menuVisible = true
        emitEvent(ViewerEvent.ShowMenu)
    }

    private fun hideMenu() {
        menuVisible = false
        emitEvent(ViewerEvent.HideMenu)
    }

    /**
     * The mode is switched first so updatePageState takes the reverse branch. The spread index is
     * converted with toReversedIndex, or becomes 0 without data.
     */
    private fun enableReverseMode() {
        reverseModeData.value = true
        reversePageIndex = chapterResultData.value?.dataOrNull()?.pages?.toReversedIndex(pageIndex)
            ?: 0
        buildChapterState()?.let {
            emitEvent(ViewerEvent.ReverseModeEnabled(it, reversePageIndex))
        }
        updatePageState()
    }

    /**
     * Maps the reverse index back with fromReversedIndex into pageIndex. Both reverse-mode events
     * carry the chapter state with the local vote tally and the converted index.
     */
    private fun disableReverseMode() {
        reverseModeData.value = false
        pageIndex = chapterResultData.value?.dataOrNull()?.pages?.fromReversedIndex(reversePageIndex)
            ?: 0
        buildChapterState()?.let {
            emitEvent(ViewerEvent.ReverseModeDisabled(it, pageIndex))
        }
        updatePageState()
    }

    /**
     * Publishes progress, the displayed index and the page count for the current mode; the count
     * comes from pages in reverse mode and from spreads otherwise, and is 0 without data.
     */
    private fun updatePageState() {
        val isReverse = reverseModeData.value ?: return
        if (isReverse) {
            progressPageData.value = chapterResultData.value?.dataOrNull()?.pages?.let {
                it.fromReversedIndex(reversePageIndex)
            } ?: 0
            emitEvent(
                ViewerEvent.PageCountUpdated(
                    chapterResultData.value?.dataOrNull()?.pages?.count() ?: 0
                )
            )
            displayedPageData.value = reversePageIndex
        } else {
            progressPageData.value = pageIndex
            emitEvent(
                ViewerEvent.PageCountUpdated(
                    chapterResultData.value?.dataOrNull()?.spreads?.count() ?: 0
                )
            )
            displayedPageData.value = pageIndex
        }
    }

    /**
     * Keyed by the current request's chapter id, or 0 with no request; the result is not checked.
     */
    private fun clearLastReadPage() {
        viewModelScope.launch {
            loadingData.value = LoadStatus.Idle

            clearLastReadPageNumberUseCase.execute(titleId = request?.chapterId ?: 0)

            loadingData.value = LoadStatus.Loaded
        }
    }

    /**
     * Uses the same key as clearLastReadPage and receives the forward index from currentPageIndex.
     */
    private fun saveLastReadPage(pageNo: Int) {
        viewModelScope.launch {
            loadingData.value = LoadStatus.Idle

            val lastReadPage = LastReadPage(
                titleId = request?.chapterId ?: 0,
                pageNo = pageNo
            )
            saveLastReadPageNumberUseCase.execute(lastReadPage)

            loadingData.value = LoadStatus.Loaded
        }
    }

    /**
     * The new request keeps the current reverse mode and turns both pass flags off.
     */
    private fun emitViewerRequest(chapterId: Int) {
        eventsData.value = SpecialEvent(
            ViewerEvent.OpenViewer(
                request = LabChapterViewerRequest(
                    chapterId = chapterId,
                    passCheckCloseRequest = false,
                    passReview = false,
                    reverseMode = reverseModeData.value ?: false
                )
            )
        )
    }

    /**
     * Selected Events are wrapped in EventSelected; ViewerEvent values go out unwrapped through
     * the overload below.
     */
    private fun emitEvent(event: Event) {
        eventsData.value = SpecialEvent(
            ViewerEvent.EventSelected(
                event = event
            )
        )
    }

    private fun emitEvent(event: ViewerEvent) {
        eventsData.value = SpecialEvent(event)
    }

    /**
     * animated is true for step navigation and false for scrollToPage jumps.
     */
    private fun emitPageScroll(page: Int, animated: Boolean) {
        eventsData.value = SpecialEvent(
            ViewerEvent.ScrollToPage(
                page = page,
                animated = animated
            )
        )
    }
}
