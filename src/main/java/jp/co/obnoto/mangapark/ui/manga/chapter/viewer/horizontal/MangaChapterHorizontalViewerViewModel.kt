/*
 * Drives a manga chapter viewer screen that shows pages either as a landscape pager or as a
 * portrait scroll. It publishes state through LiveData and one-shot SpecialEvent values that the
 * view consumes. Most view callbacks read the bound MangaViewerViewData from viewDataState, log a
 * tracking event and post an event, so setRequest and bindViewData need to run before those
 * callbacks do anything useful. Two page positions, pagerPage and scrollPage, are updated together
 * and converted into each other when the mode flips. Leaving the viewer goes through a server
 * close call whose follow-up steps wait in pendingCallbacks and are released one per dialog
 * dismissal.
 */
package jp.co.obnoto.mangapark.ui.manga.chapter.viewer.horizontal

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import bookmark.AddBookmarkUseCase
import bookmark.DeleteBookmarkUseCase
import domain.ChapterStatus
import domain.LastReadPage
import domain.SeekDirection
import domain.ViewerPage
import domain.toLandscapeIndex
import domain.toPortraitIndex
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.view.ViewerClosePopup
import jp.co.obnoto.mangapark.model.BillingItem
import jp.co.obnoto.mangapark.model.Chapter
import jp.co.obnoto.mangapark.model.Event
import jp.co.obnoto.mangapark.model.EventTargetType
import jp.co.obnoto.mangapark.model.MovieReward
import jp.co.obnoto.mangapark.model.MyVote
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.ChapterCommentRequest
import jp.co.obnoto.mangapark.model.request.MangaChapterViewerRequest
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import livedata.LoadStatus
import livedata.SpecialEvent
import movie.MovieRewardClient
import result.ApiResult
import result.dataOrNull
import review.SaveViewerViewingDaysUseCase
import review.ShouldInAppReviewUseCase
import reward.GetRewardUseCase
import seek.landscapeSeekMax
import seek.portraitSeekMax
import tracking.PurchaseTracking
import tracking.Tracker
import tracking.TrackingEvent
import tracking.TrackingScreen
import util.safeLet
import util.safeLet3
import viewdata.MangaViewerViewData
import viewdata.ViewerCloseData
import viewer.ClearLastReadPageNumberUseCase
import viewer.CloseViewerUseCase
import viewer.SaveLastReadPageNumberUseCase
import viewer.SaveViewerViewsUseCase
import vote.VoteUseCase

/**
 * Also observes the host lifecycle: onCreate records viewing and may grant a chapter unlocked by a
 * finished reward ad, and onResume logs the screen.
 */
class MangaChapterHorizontalViewerViewModel(
    private val voteUseCase: VoteUseCase,
    private val addBookmarkUseCase: AddBookmarkUseCase,
    private val deleteBookmarkUseCase: DeleteBookmarkUseCase,
    private val getRewardUseCase: GetRewardUseCase,
    private val saveLastReadPageNumberUseCase: SaveLastReadPageNumberUseCase,
    private val clearLastReadPageNumberUseCase: ClearLastReadPageNumberUseCase,
    private val saveViewerViewingDaysUseCase: SaveViewerViewingDaysUseCase,
    private val shouldInAppReviewUseCase: ShouldInAppReviewUseCase,
    private val closeViewerUseCase: CloseViewerUseCase,
    private val tracker2: Tracker,
    private val movieRewardClient: MovieRewardClient,
    private val saveViewerViewsUseCase: SaveViewerViewsUseCase
) : ViewModel(), DefaultLifecycleObserver {

    /**
     * Set by setRequest or restoreState. While it is null, every path that opens a chapter or
     * closes the viewer returns without acting, and logs that need a chapter id are skipped.
     */
    private var request: MangaChapterViewerRequest? = null
    /**
     * Local vote state is seeded by bindViewData and raised by one after each successful vote.
     * createUpdatedViewData copies it back into the view data only when vote is non-null.
     */
    private var voteCount = 0
    private var vote: MyVote? = null
    /**
     * Local bookmark flag and count are seeded from titleIndex in bindViewData and adjusted by one
     * on each successful add or delete.
     */
    private var isReadingFlagged = false
    private var bookmarkCount = 0
    /**
     * The chapter waiting to be unlocked by a reward ad. It is saved in the Bundle so onCreate can
     * still unlock it after recreation, and it is reset to 0 once access is granted.
     */
    private var movieRewardChapterId = 0
    /**
     * Job of the reward ad load started by showRewardAd; cancelMovieReward cancels it.
     */
    private var loadJob: Job? = null
    /**
     * Index into landscapePages.pages, while scrollPage indexes portraitPages.pages. The mode
     * switches convert one into the other, and onPageChanged sets both to the same value.
     */
    private var pagerPage = 0
    private var scrollPage = 0
    /**
     * The user's auto-play choice. Image and spread pages re-emit it, while other page kinds force
     * it back to true.
     */
    private var isAutoPlayEnabled = true

    // Callbacks run one at a time, the most recently added first.
    private val pendingCallbacks = ArrayDeque<() -> Unit>()

    /**
     * Set to Loaded while a coroutine call runs and back to Idle when that call ends.
     */
    private val loadingState = MutableLiveData<LoadStatus>()
    val loadingStateLiveData: LiveData<LoadStatus> = loadingState

    /**
     * Only ever set to a success, in bindViewData. Readers use dataOrNull, so before binding every
     * lookup falls back to its default.
     */
    private val viewDataState = MutableLiveData<ApiResult<MangaViewerViewData>>()
    val viewDataLiveData: LiveData<ApiResult<MangaViewerViewData>> = viewDataState

    private val eventState = MutableLiveData<SpecialEvent>()
    val eventLiveData: LiveData<SpecialEvent> = eventState

    /**
     * True while the landscape pager is shown. It starts false and is set from the request's
     * isLandscape.
     */
    private val isPagerMode = MutableLiveData(false)
    val isPagerModeLiveData: LiveData<Boolean> = isPagerMode

    /**
     * Page index within the current mode's own page list.
     */
    private val pageIndexState = MutableLiveData(0)
    val pageIndexLiveData: LiveData<Int> = pageIndexState

    /**
     * Seek bar position. In pager mode updatePageIndicators converts pagerPage to a portrait index
     * before storing it here.
     */
    private val seekProgressState = MutableLiveData(0)
    val seekProgressLiveData: LiveData<Int> = seekProgressState

    fun getRequest(): MangaChapterViewerRequest? = request

    /**
     * Only the request and the pending reward chapter survive recreation. Page positions, vote and
     * bookmark state are rebuilt by setRequest and bindViewData.
     */
    fun saveState(outState: Bundle) {
        outState.putParcelable(KEY_REQUEST, request)
        outState.putInt(KEY_MOVIE_REWARD_CHAPTER_ID, movieRewardChapterId)
    }

    /**
     * Does nothing for a null bundle. A stored value that is not a MangaChapterViewerRequest
     * leaves request null, and a missing chapter id reads as 0. This must run before the
     * lifecycle's onCreate for a restored reward chapter to be unlocked.
     */
    fun restoreState(bundle: Bundle?) {
        bundle ?: return
        request = bundle.getParcelable<Parcelable>(KEY_REQUEST) as? MangaChapterViewerRequest
        movieRewardChapterId = bundle.getInt(KEY_MOVIE_REWARD_CHAPTER_ID)
    }

    fun setRequest(request: MangaChapterViewerRequest) {
        this.request = request
        isPagerMode.value = request.isLandscape
    }

    /**
     * Publishes the data and starts preloading the reward ad when the data enables it. It then
     * copies the bookmark and vote values into the local fields that later updates build on. A
     * null titleIndex gives not bookmarked and a count of 0.
     */
    fun bindViewData(viewData: MangaViewerViewData, activity: Activity) {
        viewDataState.value = ApiResult.ApiResultSuccess(viewData)
        playMovieReward(viewData.movieReward, activity)

        val title = viewData.titleIndex
        setReadingState(
            isReading = title?.isBookmarked ?: false,
            page = title?.bookmarkCount ?: 0
        )
        setVoteAndCount(viewData.myVote, viewData.voteCount)
    }

    /**
     * Entry point for unlocking chapter index by watching a reward ad; see showRewardAd.
     */
    fun onMovieRewardRequested(index: Int, activity: Activity) {
        showRewardAd(activity, index)
    }

    /**
     * Records a viewing day and a view on each creation and emits AutoPlayEnabled. If the reward
     * client reports an earned reward, access is requested for movieRewardChapterId, which is
     * still 0 unless restoreState ran first.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        saveViewerViewingDaysUseCase()
        saveViewerViewsUseCase.execute()
        enableAutoPlay()

        if (movieRewardClient.hasEarnedReward()) {
            loadChapterAccess(movieRewardChapterId)
        }
    }

    /**
     * The screen is logged only when both the request and bound view data with a title exist.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        val chapterId = request?.chapterId
        val title = viewDataState.value?.dataOrNull()?.titleIndex
        safeLet(chapterId, title) { id, titleIndex ->
            tracker2.logScreen(
                TrackingScreen.MangaChapterViewer(id, titleIndex.titleId, titleIndex.titleName)
            )
        }
    }

    /**
     * Dismissing a viewer dialog advances the close sequence by running the next pending callback.
     * onRatingClicked, onSubscribeClicked, onRetry and the title popup handlers do the same.
     */
    fun onDialogDismiss() {
        onDismiss()
    }

    fun onRatingClicked() {
        onDismiss()
    }

    /**
     * Logs the change, then flips between pager and scroll modes through the switch methods.
     */
    fun onOrientationChanged() {
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet3(titleId, request?.chapterId, isPagerMode.value) { id, chapterId, isLandscape ->
            tracker2.logEvent(
                TrackingEvent.OrientationChanged(id, chapterId, if (isLandscape) "portrait" else "landscape")
            )
        }
        when (isPagerMode.value) {
            true -> switchToScrollMode()
            false -> switchToPagerMode()
            else -> Unit
        }
    }

    /**
     * The event is opened only after the close call succeeds, as the last pending callback; see
     * closeViewerWithRequest.
     */
    fun onEventClicked(event: Event) {
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet(titleId, request?.chapterId) { id, chapterId ->
            tracker2.logEvent(TrackingEvent.EventTapped(id, chapterId, event.trackingName))
        }
        closeViewerForEvent(event)
    }

    /**
     * Opens chapter index in a new viewer with isFree true. onChapterSelectedNoRequest differs
     * only in passing false.
     */
    fun onChapterSelected(index: Int) {
        openChapterViewer(
            chapterId = index,
            isPurchased = false,
            isFree = true
        )
    }

    fun onChapterSelectedNoRequest(index: Int) {
        openChapterViewer(
            chapterId = index,
            isPurchased = false,
            isFree = false
        )
    }

    fun onEmptyAction() {
    }

    /**
     * Comments open only when the current chapter id, title id and title name are all present. The
     * tap is logged separately, when title and request chapter ids exist.
     */
    fun onCommentClicked() {
        openComments()
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet(titleId, request?.chapterId) { id, chapterId ->
            tracker2.logEvent(TrackingEvent.CommentTapped(id, chapterId))
        }
    }

    fun onChapterTapped(chapter: Chapter) {
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet(titleId, request?.chapterId) { id, chapterId ->
            tracker2.logEvent(TrackingEvent.ChapterTapped(id, chapterId))
        }
        closeViewerAndOpenChapter(chapter)
    }

    /**
     * A missing share URL falls back to an empty string, and the share is still posted and logged.
     */
    fun onShareClicked() {
        val link = viewDataState.value?.dataOrNull()?.sns?.shareUrl ?: ""
        eventState.value = SpecialEvent(HorizontalViewerEvent.Share(link))
        trackTitleAction()
    }

    /**
     * Logs the tap even when there is no next chapter, in which case nothing else happens.
     */
    fun onNextChapterClicked() {
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet(titleId, request?.chapterId) { id, chapterId ->
            tracker2.logEvent(TrackingEvent.NextChapterTapped(id, chapterId))
        }
        val nextChapter = viewDataState.value?.dataOrNull()?.nextChapter
        if (nextChapter != null) {
            closeViewerAndOpenChapter(nextChapter)
        }
    }

    fun onPrevChapterClicked() {
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet(titleId, request?.chapterId) { id, chapterId ->
            tracker2.logEvent(TrackingEvent.PreviousChapterTapped(id, chapterId))
        }
        val prevChapter = viewDataState.value?.dataOrNull()?.previousChapter
        if (prevChapter != null) {
            closeViewerAndOpenChapter(prevChapter)
        }
    }

    /**
     * Builds a TITLE event for the chosen history entry and opens it through the same close
     * sequence as onEventClicked.
     */
    fun onHistoryOpened(index: Int, titleGenre: TitleGenre) {
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet(titleId, request?.chapterId) { id, chapterId ->
            tracker2.logEvent(TrackingEvent.TitleTapped(id, chapterId, index, "閲覧履歴"))
        }
        closeViewerForEvent(Event.create(EventTargetType.TITLE, titleGenre, index))
    }

    fun onSubscribeClicked() {
        onDismiss()
    }

    /**
     * Tap-driven paging: the move event is posted with true as its second argument, while onSeek
     * uses the default false.
     */
    fun onNextPage() {
        trackPageTurnTap()
        when (isPagerMode.value) {
            true -> {
                // Moves only while a next page exists. On the last page, taps are ignored and no
                // event is sent.
                if (pagerPage + 1 < getPageCount()) {
                    pagerPage += 1
                    postPageChangeEvent(pagerPage, true)
                }
            }
            else -> {
                // Scroll mode is bounded by the portrait page count. With no data that count is 0,
                // so taps do nothing.
                if (scrollPage + 1 < getScrollPageCount()) {
                    scrollPage += 1
                    postPageChangeEvent(scrollPage, true)
                }
            }
        }
    }

    /**
     * Sends a vote for index and logs it when a title id is known. The vote result arrives later
     * through eventState.
     */
    fun onPageSelected(index: Int) {
        loadChapterAccessFromModel(index)
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        if (titleId != null) {
            tracker2.logEvent(TrackingEvent.VoteTapped(titleId, index))
        }
    }

    fun onLinkClicked() {
        val link = viewDataState.value?.dataOrNull()?.sns?.shareUrl ?: ""
        eventState.value = SpecialEvent(HorizontalViewerEvent.ShareLink(link))
        trackTitleAction()
    }

    /**
     * Stops collecting the ad load, so an emission after this no longer leads to chapter access
     * here. onCreate still checks hasEarnedReward on the next creation.
     */
    fun cancelMovieReward() {
        loadJob?.cancel()
    }

    fun onSettingsClicked() {
        eventState.value = SpecialEvent(HorizontalViewerEvent.OpenSettings)
    }

    /**
     * The close button builds its close request with true as the second argument, while the event
     * and chapter paths pass false. Its last step posts Close.
     */
    fun onCloseClicked() {
        requestViewerCloseWithReward()
    }

    fun onPageViewed(index: Int) {
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet(titleId, request?.chapterId) { id, chapterId ->
            tracker2.logEvent(TrackingEvent.PageViewed(id, chapterId))
        }
        eventState.value = SpecialEvent(HorizontalViewerEvent.ShowPage(index))
    }

    fun onShareLink() {
        val link = viewDataState.value?.dataOrNull()?.sns?.shareUrl ?: ""
        eventState.value = SpecialEvent(HorizontalViewerEvent.ShareSns(link))
        trackTitleAction()
    }

    /**
     * Returns at once without bound data. Otherwise the close starts first, and the log uses the
     * bound title id and the current chapter id.
     */
    fun onReadNextClicked() {
        val viewData = viewDataState.value?.dataOrNull() ?: return
        val nextChapter = viewData.nextChapter
        if (nextChapter != null) {
            closeViewerAndOpenChapter(nextChapter)
        }
        tracker2.logEvent(TrackingEvent.ReadNextTapped(viewData.titleIndex.titleId, viewData.currentChapter.id))
    }

    fun onHelpClicked() {
        eventState.value = SpecialEvent(HorizontalViewerEvent.OpenHelp)
    }

    /**
     * Cancel and dismiss are logged with the same action, then the next pending callback runs.
     */
    fun onTitleCancel(titleId: Int?, titleName: String?) {
        safeLet(titleId, titleName) { id, name ->
            tracker2.logEvent(TrackingEvent.ClosePopupAction(id, name, "cancel"))
        }
        onDismiss()
    }

    fun onTitleDismiss(titleId: Int?, titleName: String?) {
        safeLet(titleId, titleName) { id, name ->
            tracker2.logEvent(TrackingEvent.ClosePopupAction(id, name, "cancel"))
        }
        onDismiss()
    }

    /**
     * Logs acceptance and opens the title by genre; genres other than the four listed do nothing.
     * Unlike the cancel paths, it does not run the next pending callback.
     */
    fun onGenreSelected(titleGenre: TitleGenre, titleId: Int, titleName: String) {
        tracker2.logEvent(TrackingEvent.ClosePopupAction(titleId, titleName, "ok"))
        when (titleGenre) {
            TitleGenre.MANGA -> eventState.value = SpecialEvent(HorizontalViewerEvent.OpenMangaTitle(titleId))
            TitleGenre.COMIC -> eventState.value = SpecialEvent(HorizontalViewerEvent.OpenComicTitle(titleId))
            TitleGenre.MAGAZINE -> eventState.value = SpecialEvent(HorizontalViewerEvent.OpenMagazineTitle(titleId))
            TitleGenre.LAB -> eventState.value = SpecialEvent(HorizontalViewerEvent.OpenLabTitle(titleId))
            else -> Unit
        }
    }

    /**
     * Logs two events for one tap, then opens the recommended title through the close sequence.
     */
    fun onRecommendTapped(index: Int, titleGenre: TitleGenre) {
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet(titleId, request?.chapterId) { id, chapterId ->
            tracker2.logEvent(TrackingEvent.TitleTapped(id, chapterId, index, "おすすめ"))
            tracker2.logEvent(TrackingEvent.RecommendTapped(id, chapterId, index))
        }
        closeViewerForEvent(Event.create(EventTargetType.TITLE, titleGenre, index))
    }

    fun onInfoClicked() {
        eventState.value = SpecialEvent(HorizontalViewerEvent.OpenInfo)
    }

    fun onRetry() {
        onDismiss()
    }

    /**
     * Mirror of onNextPage that stops at index 0.
     */
    fun onPreviousPage() {
        trackPageTurnTap()
        if (isPagerMode.value == true) {
            if (pagerPage > 0) {
                pagerPage -= 1
                postPageChangeEvent(pagerPage, true)
            }
        } else {
            if (scrollPage > 0) {
                scrollPage -= 1
                postPageChangeEvent(scrollPage, true)
            }
        }
    }

    fun onErrorDismiss() {
        eventState.value = SpecialEvent(HorizontalViewerEvent.DismissError)
    }

    /**
     * Main page-change handler. Both indices take index whatever the mode, then the indicators are
     * refreshed. A last page posts ReachedLastPage and the last-page guide; any other page sets
     * auto play by page kind and may post the purchased notice. Finally the reading position is
     * saved or cleared.
     */
    fun onPageChanged(index: Int) {
        scrollPage = index
        pagerPage = index
        updatePageIndicators()

        val isLastPage = if (isPagerMode.value == true) {
            viewDataState.value?.dataOrNull()?.isLastLandscapePage(index) ?: false
        } else {
            viewDataState.value?.dataOrNull()?.isLastPortraitPage(index) ?: false
        }
        if (isLastPage) {
            eventState.value = SpecialEvent(HorizontalViewerEvent.ReachedLastPage)
            showNoPageState()
        } else {
            val pages = when (isPagerMode.value) {
                true -> viewDataState.value?.dataOrNull()?.landscapePages?.pages
                false -> viewDataState.value?.dataOrNull()?.portraitPages?.pages
                else -> null
            }
            // index may equal pages.size here. getOrNull then returns null, and the else branch
            // leaves auto play alone.
            if (pages != null && index <= pages.size) {
                // Non-image pages switch auto play back on. Image and spread pages re-emit the
                // current choice, so the view receives an event on every such page.
                when (pages.getOrNull(index)) {
                    is ViewerPage.EndGuide,
                    is ViewerPage.Recommend,
                    is ViewerPage.Comment,
                    is ViewerPage.Banner -> enableAutoPlay()
                    is ViewerPage.Image,
                    is ViewerPage.Spread -> {
                        if (isAutoPlayEnabled) {
                            enableAutoPlay()
                        } else {
                            disableAutoPlay()
                        }
                    }
                    else -> Unit
                }
            }
            notifyLastPageIfNeeded()
        }

        // Example in scroll mode with portraitContentCount 20: index 5 saves 5, while index 0 or
        // 22 gives 0 and clears the saved page. So the first page and pages past the content are
        // never stored.
        val target = computeSeekTarget()
        if (target == 0) {
            clearLastReadPage()
        } else {
            saveLastReadPage(target)
        }
    }

    /**
     * pagerPage and scrollPage are not changed here; onPageChanged updates them.
     */
    fun onSeek(index: Int) {
        postPageChangeEvent(index)
    }

    /**
     * Tracking only; it posts no event and moves no page.
     */
    fun onSeekNotify(seekDirection: SeekDirection) {
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet(titleId, request?.chapterId) { id, chapterId ->
            tracker2.logEvent(TrackingEvent.SeekTapped(id, chapterId, seekDirection.trackingValue))
        }
    }

    fun onZoomChanged(x: Float, y: Float) {
        eventState.value = SpecialEvent(HorizontalViewerEvent.ChangeZoom(x, y))
    }

    fun onCommentIconClicked() {
        openComments()
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet(titleId, request?.chapterId) { id, chapterId ->
            tracker2.logEvent(TrackingEvent.CommentIconTapped(id, chapterId))
        }
    }

    fun onShareTwitter() {
        val link = viewDataState.value?.dataOrNull()?.sns?.shareUrl ?: ""
        eventState.value = SpecialEvent(HorizontalViewerEvent.ShareTwitter(link))
        trackTitleAction()
    }

    fun onCloseWithReward() {
        requestViewerCloseWithReward()
    }

    /**
     * isBookmarked is the current state, so true deletes and false adds. index is used as the
     * chapter id.
     */
    fun onBookmarkToggled(index: Int, isBookmarked: Boolean) {
        toggleBookmark(index, isBookmarked)
    }

    /**
     * Portrait page count, or 0 without bound data; getPageCount is the landscape counterpart.
     */
    fun getScrollPageCount(): Int {
        val items = viewDataState.value?.dataOrNull()?.portraitPages?.pages
        return items?.size ?: 0
    }

    /**
     * Each call posts an event even when the flag does not change.
     */
    private fun enableAutoPlay() {
        isAutoPlayEnabled = true
        eventState.value = SpecialEvent(HorizontalViewerEvent.AutoPlayEnabled)
    }

    private fun disableAutoPlay() {
        isAutoPlayEnabled = false
        eventState.value = SpecialEvent(HorizontalViewerEvent.AutoPlayDisabled)
    }

    /**
     * Flips the user's choice. onPageChanged keeps it on image and spread pages but turns it back
     * on for other page kinds.
     */
    fun toggleAutoPlay() {
        if (isAutoPlayEnabled) {
            disableAutoPlay()
        } else {
            enableAutoPlay()
        }
    }

    /**
     * Logs every share variant as ShareTapped with a fixed screen name. Nothing is logged without
     * title data.
     */
    private fun trackTitleAction() {
        val title = viewDataState.value?.dataOrNull()?.titleIndex
        title ?: return
        tracker2.logEvent(TrackingEvent.ShareTapped(title.titleId, "manga_chapter_viewer"))
    }

    private fun trackPageTurnTap() {
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        safeLet(titleId, request?.chapterId) { id, chapterId ->
            tracker2.logEvent(TrackingEvent.PageTurnTapped(id, chapterId))
        }
    }

    /**
     * Runs the most recently queued callback, if any. On an empty queue this does nothing, so
     * extra dismissals have no effect.
     */
    private fun onDismiss() {
        val callback = pendingCallbacks.removeLastOrNull()
        callback?.invoke()
    }

    private fun handleCloseEvent(event: Event) {
        eventState.value = SpecialEvent(HorizontalViewerEvent.OpenEvent(event))
    }

    private fun setReadingState(isReading: Boolean, page: Int) {
        isReadingFlagged = isReading
        bookmarkCount = page
    }

    private fun setVoteAndCount(vote: MyVote?, count: Int) {
        this.vote = vote
        voteCount = count
    }

    /**
     * Returns the portrait index to store as the last read page. In pager mode the landscape index
     * is converted with toPortraitIndex. Indices at or beyond the content count, and missing data,
     * give 0.
     */
    private fun computeSeekTarget(): Int {
        val viewData = viewDataState.value?.dataOrNull() ?: return 0
        return if (isPagerMode.value == true) {
            if (pagerPage < viewData.landscapeContentCount) {
                toPortraitIndex(viewData.landscapePages, pagerPage)
            } else {
                0
            }
        } else {
            if (scrollPage < viewData.portraitContentCount) {
                scrollPage
            } else {
                0
            }
        }
    }

    private fun getPageCount(): Int {
        val items = viewDataState.value?.dataOrNull()?.landscapePages?.pages
        return items?.size ?: 0
    }

    private fun postPageChangeEvent(page: Int, isInitial: Boolean = false) {
        eventState.value = SpecialEvent(HorizontalViewerEvent.MovePage(page, isInitial))
    }

    /**
     * Posts ShowPurchasedNotice on every non-last page change while the bound chapter is
     * purchased.
     */
    private fun notifyLastPageIfNeeded() {
        if (viewDataState.value?.dataOrNull()?.isPurchased == true) {
            eventState.value = SpecialEvent(HorizontalViewerEvent.ShowPurchasedNotice)
        }
    }

    /**
     * Builds the data for a mode switch. Only when vote is non-null are the local bookmark count,
     * bookmark flag, vote and vote count copied in. Otherwise the bound data is returned as is,
     * without the local bookmark changes.
     */
    private fun createUpdatedViewData(): MangaViewerViewData? {
        val currentVote = vote
        return if (currentVote == null) {
            viewDataState.value?.dataOrNull()
        } else {
            viewDataState.value?.dataOrNull()?.let { viewData ->
                viewData.copy(
                    titleIndex = viewData.titleIndex.copy(
                        bookmarkCount = bookmarkCount,
                        isBookmarked = isReadingFlagged
                    ),
                    myVote = currentVote,
                    voteCount = voteCount
                )
            }
        }
    }

    /**
     * The new request carries the current mode and the original isFromTitleDetail. Nothing happens
     * when no request is set.
     */
    private fun openChapterViewer(
        chapterId: Int,
        isPurchased: Boolean,
        isFree: Boolean
    ) {
        val origin = request ?: return
        val next = MangaChapterViewerRequest(
            chapterId,
            isPurchased,
            isFree,
            isPagerMode.value ?: false,
            origin.isFromTitleDetail
        )
        eventState.value = SpecialEvent(HorizontalViewerEvent.OpenChapter(next))
    }

    private fun openComments() {
        val chapterId = viewDataState.value?.dataOrNull()?.currentChapter?.id
        val titleId = viewDataState.value?.dataOrNull()?.titleIndex?.titleId
        val titleName = viewDataState.value?.dataOrNull()?.titleIndex?.titleName
        safeLet3(chapterId, titleId, titleName) { id, title, titleName ->
            eventState.value = SpecialEvent(
                HorizontalViewerEvent.OpenComments(ChapterCommentRequest.Manga(id, title, titleName))
            )
        }
    }

    private fun showNoPageState() {
        eventState.value = SpecialEvent(HorizontalViewerEvent.ShowLastPageGuide)
    }

    /**
     * Sends a vote for index. On success the local vote count rises by one, and so does the vote
     * object's own count, but only when a vote object exists. VoteCompleted is posted either way,
     * and a failure posts the error without a retry.
     */
    private fun loadChapterAccessFromModel(index: Int) {
        viewModelScope.launch {
            loadingState.value = LoadStatus.Loaded
            val result = voteUseCase(index)
            if (result is ApiResult.ApiResultSuccess) {
                vote?.let { current ->
                    val updated = current.copy(count = current.count + 1)
                    setVoteAndCount(updated, voteCount + 1)
                }
                eventState.value = SpecialEvent(HorizontalViewerEvent.VoteCompleted)
            } else if (result is ApiResult.ApiResultFailure) {
                eventState.value = SpecialEvent(HorizontalViewerEvent.ShowError(result.error))
            }
            loadingState.value = LoadStatus.Idle
        }
    }

    private fun switchToPagerMode() {
        isPagerMode.value = true
        // Without view data the pager starts at 0 instead of a converted position.
        pagerPage = viewDataState.value?.dataOrNull()?.landscapePages
            ?.let { toLandscapeIndex(it, scrollPage) }
            ?: 0
        // The switch event is skipped without data, but the indicators are still refreshed.
        val viewData = createUpdatedViewData()
        if (viewData != null) {
            eventState.value = SpecialEvent(HorizontalViewerEvent.SwitchToLandscape(viewData, pagerPage))
        }
        updatePageIndicators()
    }

    private fun switchToScrollMode() {
        isPagerMode.value = false
        // Converts with the landscape page list, as switchToPagerMode does. Without data the
        // scroll starts at 0.
        scrollPage = viewDataState.value?.dataOrNull()?.landscapePages
            ?.let { toPortraitIndex(it, pagerPage) }
            ?: 0
        val viewData = createUpdatedViewData()
        if (viewData != null) {
            eventState.value = SpecialEvent(HorizontalViewerEvent.SwitchToPortrait(viewData, scrollPage))
        }
        updatePageIndicators()
    }

    /**
     * Called before close popups, so the view receives SwitchToPortrait before the popup event.
     */
    private fun exitPagerModeIfNeeded() {
        if (isPagerMode.value == true) {
            switchToScrollMode()
        }
    }

    /**
     * Posts the seek maximum and updates seek progress and the page index for the current mode. In
     * pager mode, progress is the portrait index of pagerPage, while pageIndexState gets pagerPage
     * itself.
     */
    private fun updatePageIndicators() {
        val current = isPagerMode.value
        current ?: return
        when (current) {
            true -> {
                val page = viewDataState.value
                    ?.dataOrNull()
                    ?.landscapePages
                    ?.let { toPortraitIndex(it, pagerPage) }
                    ?: 0
                seekProgressState.setValue(page)
                val seekMax = viewDataState.value
                    ?.dataOrNull()
                    ?.landscapePages
                    ?.let { landscapeSeekMax(it) }
                    ?: 0
                eventState.value = SpecialEvent(HorizontalViewerEvent.UpdateSeekMax(seekMax))
                pageIndexState.value = pagerPage
            }
            else -> {
                seekProgressState.setValue(scrollPage)
                val seekMax = viewDataState.value
                    ?.dataOrNull()
                    ?.portraitPages
                    ?.let { portraitSeekMax(it) }
                    ?: 0
                eventState.value = SpecialEvent(HorizontalViewerEvent.UpdateSeekMax(seekMax))
                pageIndexState.value = scrollPage
            }
        }
    }

    private fun clearLastReadPage() {
        viewModelScope.launch {
            loadingState.value = LoadStatus.Loaded
            // Without a request, chapter id 0 is sent; saveLastReadPage does the same.
            clearLastReadPageNumberUseCase(getRequest()?.chapterId ?: 0)
            loadingState.value = LoadStatus.Idle
        }
    }

    private fun saveLastReadPage(page: Int) {
        viewModelScope.launch {
            loadingState.value = LoadStatus.Loaded
            saveLastReadPageNumberUseCase(LastReadPage(getRequest()?.chapterId ?: 0, page))
            loadingState.value = LoadStatus.Idle
        }
    }

    /**
     * Requests reward access. Unless the result is flagged isError, it opens chapter index with
     * isPurchased and isFree false and resets movieRewardChapterId. An isError result keeps the
     * id, so a later onCreate may try again.
     */
    private fun loadChapterAccess(index: Int) {
        viewModelScope.launch {
            loadingState.value = LoadStatus.Loaded
            val result = getRewardUseCase()
            if (result is ApiResult.ApiResultSuccess) {
                if (result.data.isError) {
                    eventState.value = SpecialEvent(HorizontalViewerEvent.ShowToast(2132017414))
                } else {
                    openChapterViewer(index, false, false)
                    movieRewardChapterId = 0
                }
            } else if (result is ApiResult.ApiResultFailure) {
                // The retry repeats this call with the same index, and the error is posted with
                // postValue.
                val error = result.error
                val callback = {
                    loadChapterAccess(index)
                }
                error.setRetry(callback)
                eventState.postValue(SpecialEvent(HorizontalViewerEvent.ShowError(error)))
            }
            loadingState.value = LoadStatus.Idle
        }
    }

    /**
     * On success it sets the bookmark flag, raises the local count by one, posts BookmarkAdded and
     * logs the change. A failure only shows a toast.
     */
    private fun addBookmark(chapterId: Int) {
        viewModelScope.launch {
            loadingState.value = LoadStatus.Loaded
            val result = addBookmarkUseCase(chapterId)
            if (result is ApiResult.ApiResultSuccess) {
                setReadingState(true, bookmarkCount + 1)
                eventState.value = SpecialEvent(HorizontalViewerEvent.BookmarkAdded)
                tracker2.logEvent(
                    TrackingEvent.BookmarkChanged(chapterId, "manga_chapter_viewer", true)
                )
            } else if (result is ApiResult.ApiResultFailure) {
                eventState.value = SpecialEvent(
                    HorizontalViewerEvent.ShowToast(2132017475)
                )
            }
            loadingState.value = LoadStatus.Idle
        }
    }

    /**
     * Mirror of addBookmark that clears the flag and lowers the count by one.
     */
    private fun deleteBookmark(chapterId: Int) {
        viewModelScope.launch {
            loadingState.value = LoadStatus.Loaded
            val result = deleteBookmarkUseCase(chapterId)
            if (result is ApiResult.ApiResultSuccess) {
                setReadingState(false, bookmarkCount - 1)
                eventState.value = SpecialEvent(HorizontalViewerEvent.BookmarkDeleted)
                tracker2.logEvent(
                    TrackingEvent.BookmarkChanged(chapterId, "manga_chapter_viewer", false)
                )
            } else if (result is ApiResult.ApiResultFailure) {
                eventState.value = SpecialEvent(
                    HorizontalViewerEvent.ShowToast(2132017474)
                )
            }
            loadingState.value = LoadStatus.Idle
        }
    }

    private fun toggleBookmark(chapterId: Int, isBookmarked: Boolean) {
        if (isBookmarked) {
            deleteBookmark(chapterId)
        } else {
            addBookmark(chapterId)
        }
    }

    /**
     * Preloads only when the reward is enabled. This job is not kept in loadJob, so
     * cancelMovieReward does not stop it.
     */
    private fun playMovieReward(reward: MovieReward, activity: Activity) {
        if (reward.isEnabled) {
            viewModelScope.launch {
                movieRewardClient.preload(activity, MOVIE_REWARD_AD_UNIT_ID)
            }
        }
    }

    /**
     * Asks the view to confirm spending coins on chapter. It passes the bound chapter's reward,
     * billing item and purchase flag, with the viewer as the purchase source.
     */
    private fun showBillingState(
        chapter: Chapter,
        reward: MovieReward?,
        item: BillingItem?,
        isPurchased: Boolean,
        titleId: Int,
        titleName: String
    ) {
        val confirmRequest = CoinConsumeConfirmRequest.Manga(
            chapter,
            item,
            reward,
            isPurchased,
            titleId,
            PurchaseTracking.Source.MANGA_CHAPTER_VIEWER,
            titleName
        )
        eventState.value = SpecialEvent(HorizontalViewerEvent.ShowCoinConsumeConfirm(confirmRequest))
    }

    /**
     * Stores index first, so a reward earned while the screen is recreated can still be granted
     * from onCreate. The loading state runs from onStart until an emission. Each emission checks
     * for an earned reward and, if there is one, requests access.
     */
    private fun showRewardAd(activity: Activity, index: Int) {
        movieRewardChapterId = index
        loadJob = viewModelScope.launch {
            eventState.value = SpecialEvent(HorizontalViewerEvent.ShowMovieRewardLoading)
            movieRewardClient.load(activity, MOVIE_REWARD_AD_UNIT_ID)
                .onStart { loadingState.value = LoadStatus.Loaded }
                .collect {
                    loadingState.value = LoadStatus.Idle
                    if (movieRewardClient.hasEarnedReward()) {
                        loadChapterAccess(index)
                    }
                }
        }
    }

    /**
     * Needs a request. The close request passes false as its second argument, and the event opens
     * as the last pending callback.
     */
    private fun closeViewerForEvent(event: Event) {
        val chapterId = request?.chapterId ?: return
        val closeRequest = ParkRequest.ViewerCloseRequest(chapterId, false)
        closeViewerWithRequest(closeRequest) {
            handleCloseEvent(event)
        }
    }

    /**
     * Same close as closeViewerForEvent, but the last step opens chapter through
     * handleChapterOpen.
     */
    private fun closeViewerAndOpenChapter(chapter: Chapter) {
        val chapterId = request?.chapterId ?: return
        val closeRequest = ParkRequest.ViewerCloseRequest(chapterId, false)
        closeViewerWithRequest(closeRequest) {
            handleChapterOpen(chapter)
        }
    }

    /**
     * Closes on the server, then queues follow-ups: onFailure first, an in-app review step when
     * both the use case and request.isAllowedInAppReview allow it, and a popup step when the close
     * data asks for one. onDismiss starts the chain, and each dialog dismissal runs the next step.
     * Example with all three queued: the popup shows, its dismissal shows the review, and the next
     * dismissal runs onFailure.
     */
    private fun closeViewerWithRequest(
        request: ParkRequest.ViewerCloseRequest,
        onFailure: () -> Unit
    ) {
        viewModelScope.launch {
            loadingState.value = LoadStatus.Loaded
            val result = closeViewerUseCase(request.chapterId, true)
            if (result is ApiResult.ApiResultSuccess) {
                // Queued first, so it runs after the optional review and popup steps.
                pendingCallbacks.add(onFailure)
                if (shouldInAppReviewUseCase.execute() && request.isAllowedInAppReview) {
                    pendingCallbacks.add {
                        eventState.value = SpecialEvent(HorizontalViewerEvent.ShowInAppReview)
                    }
                }
                val closeData = result.data
                if (closeData.shouldShowPopup) {
                    pendingCallbacks.add {
                        handleClosePopup(closeData, request.isAllowedInAppReview)
                    }
                }
                onDismiss()
            } else if (result is ApiResult.ApiResultFailure) {
                // On failure nothing is queued. The retry repeats the whole close, including the
                // server call.
                val error = result.error
                val callback = {
                    closeViewerWithRequest(request, onFailure)
                }
                error.setRetry(callback)
                eventState.postValue(SpecialEvent(HorizontalViewerEvent.ShowError(error)))
            }
            loadingState.value = LoadStatus.Idle
        }
    }

    /**
     * The final step posts Close, so the screen closes only after any popup and review steps have
     * been dismissed.
     */
    private fun requestViewerCloseWithReward() {
        val chapterId = request?.chapterId ?: return
        closeViewerWithRequest(
            request = ParkRequest.ViewerCloseRequest(chapterId, true),
            onFailure = {
                eventState.setValue(SpecialEvent(HorizontalViewerEvent.Close))
            }
        )
    }

    /**
     * Runs as the final step of a close, and only MANGA chapters are handled. FREE opens with
     * isPurchased and isFree false, PURCHASED with both true, and YOMIKAESHI with isPurchased true
     * and isFree false. The remaining listed statuses ask for coin confirmation instead, and
     * unlisted statuses do nothing.
     */
    private fun handleChapterOpen(chapter: Chapter) {
        when (chapter.titleGenre) {
            TitleGenre.MANGA -> {
                when (chapter.status) {
                    ChapterStatus.FREE -> {
                        openChapterViewer(
                            chapterId = chapter.id,
                            isPurchased = false,
                            isFree = false
                        )
                    }
                    ChapterStatus.PURCHASED -> {
                        openChapterViewer(
                            chapterId = chapter.id,
                            isPurchased = true,
                            isFree = true
                        )
                    }
                    ChapterStatus.YOMIKAESHI -> {
                        openChapterViewer(
                            chapterId = chapter.id,
                            isPurchased = true,
                            isFree = false
                        )
                    }
                    ChapterStatus.RENTAL,
                    ChapterStatus.RENTAL_EVENT_COIN,
                    ChapterStatus.RENTAL_PAID_COIN,
                    ChapterStatus.RENTAL_PURCHASE,
                    ChapterStatus.PURCHASE_ONLY,
                    ChapterStatus.SAKIYOMI,
                    ChapterStatus.MORE_SAKIYOMI,
                    ChapterStatus.PREMIUM -> {
                        // Billing details come from the chapter being viewed, not from chapter.
                        // Missing values default to false, null, 0 and an empty string.
                        val state = viewDataState.value?.dataOrNull()
                        val isPurchased = state?.isPurchased ?: false
                        val freeState = state?.movieReward
                        val billingItem = state?.billingItem
                        val titleId = state?.titleIndex?.titleId ?: 0
                        val titleName = state?.titleIndex?.titleName ?: ""
                        showBillingState(
                            chapter = chapter,
                            reward = freeState,
                            item = billingItem,
                            isPurchased = isPurchased,
                            titleId = titleId,
                            titleName = titleName
                        )
                    }
                    else -> Unit
                }
            }
            else -> Unit
        }
    }

    /**
     * isClose carries request.isAllowedInAppReview. CHALLENGE always shows its popup. TITLE and
     * PROFILE show the title popup only when isClose is true, and otherwise skip to the next
     * pending step, as any other type does.
     */
    private fun handleClosePopup(closeData: ViewerCloseData, isClose: Boolean) {
        val popup = ViewerClosePopup.from(closeData.popupData)
        when (popup.type) {
            ViewerCloseData.PopupType.CHALLENGE -> showChallengeClosePopup(popup)
            ViewerCloseData.PopupType.TITLE -> {
                if (isClose) {
                    showTitleClosePopup(popup)
                } else {
                    onDismiss()
                }
            }
            ViewerCloseData.PopupType.PROFILE -> {
                if (isClose) {
                    showTitleClosePopup(popup)
                } else {
                    onDismiss()
                }
            }
            else -> onDismiss()
        }
    }

    /**
     * When opened from title detail, the popup is skipped and the chain moves on. Otherwise the
     * viewer leaves pager mode first.
     */
    private fun showTitleClosePopup(popup: ViewerClosePopup) {
        when {
            request?.isFromTitleDetail == true -> onDismiss()
            else -> {
                exitPagerModeIfNeeded()
                eventState.value = SpecialEvent(HorizontalViewerEvent.ShowClosePopup(popup))
            }
        }
    }

    private fun showChallengeClosePopup(popup: ViewerClosePopup) {
        exitPagerModeIfNeeded()
        eventState.value = SpecialEvent(
            HorizontalViewerEvent.ShowChallengePopup(popup)
        )
    }

    /**
     * Bundle keys used by saveState and restoreState, and the ad unit id passed to both preload
     * and load.
     */
    companion object {
        private const val KEY_REQUEST = "request"
        private const val KEY_MOVIE_REWARD_CHAPTER_ID = "movie_reward_chapter_id"
        private const val MOVIE_REWARD_AD_UNIT_ID = "AD_UNIT_ID_PLACEHOLDER"
    }
}
