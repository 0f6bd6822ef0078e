/*
 * Drives a chapter viewer screen for four title genres. It loads a chapter's view data together
 * with its stored last-read page, keeps separate page indices for portrait and landscape and
 * converts between them, and tells the UI what to do through a single event stream plus a few
 * LiveData cursors. Reading progress is saved or cleared as pages scroll. Closing works through a
 * last-in-first-out stack of actions: a close API call pushes the follow-up action, and after the
 * call succeeds it may push review and end-of-chapter popup steps, then pops the top one. The host
 * must call load before ON_CREATE for reward polling, and init (or a state restore) before
 * anything that needs the chapter id.
 */
package jp.co.obnoto.mangapark.view.manga.viewer

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.ui.challenge.list.GetChallengeListUseCase
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.common.livedata.LiveEvent
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.ComicPageItem
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.LastReadPageNumber
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.ViewerClosePopup
import jp.co.obnoto.mangapark.data.model.view.ViewerCloseResponse
import jp.co.obnoto.mangapark.data.model.view.ViewerViewData
import jp.co.obnoto.mangapark.domain.repository.BookmarkRepository
import jp.co.obnoto.mangapark.domain.repository.ViewerRepository
import jp.co.obnoto.mangapark.domain.repository.VoteRepository
import tracking.Tracker
import viewer.ClearLastReadPageNumberUseCase
import jp.co.obnoto.mangapark.domain.usecase.FindLastReadPageNumberUseCase
import jp.co.obnoto.mangapark.domain.usecase.GetComicViewerViewDataUseCase
import jp.co.obnoto.mangapark.domain.usecase.GetLabViewerViewDataUseCase
import jp.co.obnoto.mangapark.domain.usecase.GetMagazineViewerViewDataUseCase
import jp.co.obnoto.mangapark.domain.usecase.GetMangaViewerViewDataUseCase
import reward.GetRewardUseCase
import viewer.SaveLastReadPageNumberUseCase
import review.SaveViewerViewingDaysUseCase
import review.ShouldInAppReviewUseCase
import popup.ViewerPopup
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardManager
import jp.co.obnoto.mangapark.view.common.BaseViewModel
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch
import jp.co.obnoto.mangapark.ui.challenge.list.Challenge
import timber.log.Timber
import jp.co.obnoto.mangapark.ui.challenge.list.ReceiveChallengeIncentiveUseCase

/**
 * Also a LifecycleObserver, so the host must register it on a lifecycle. The Rx subscriptions it
 * owns are disposed at that lifecycle's ON_DESTROY.
 */
class MangaViewerViewModel(
    private val tracker: Tracker,
    private val viewerRepository: ViewerRepository,
    private val bookmarkRepository: BookmarkRepository,
    private val voteRepository: VoteRepository,
    private val getRewardUseCase: GetRewardUseCase,
    private val getMangaViewerViewDataUseCase: GetMangaViewerViewDataUseCase,
    private val getComicViewerViewDataUseCase: GetComicViewerViewDataUseCase,
    private val getMagazineViewerViewDataUseCase: GetMagazineViewerViewDataUseCase,
    private val getLabViewerViewDataUseCase: GetLabViewerViewDataUseCase,
    private val saveLastReadPageNumberUseCase: SaveLastReadPageNumberUseCase,
    private val findLastReadPageNumberUseCase: FindLastReadPageNumberUseCase,
    private val clearLastReadPageNumberUseCase: ClearLastReadPageNumberUseCase,
    private val saveViewerViewingDaysUseCase: SaveViewerViewingDaysUseCase,
    private val shouldInAppReviewUseCase: ShouldInAppReviewUseCase,
    private val getChallengeListUseCase: GetChallengeListUseCase,
    private val receiveChallengeIncentiveUseCase: ReceiveChallengeIncentiveUseCase
) : BaseViewModel(), LifecycleObserver {

    /**
     * Set only by init and onRestoreInstanceState. While it is null, every path that needs the
     * chapter id or the genre returns early and emits nothing.
     */
    var request: MangaViewerRequest? = null
        private set

    // 現在のページ番号(縦画面)
    private var portraitPage = 0

    // 現在のページ番号(横画面)
    private var landscapePage = 0

    /**
     * Holds the chapter that getReward opens once a reward is granted. A value of 0 means nothing
     * is pending, because openPage ignores id 0.
     */
    private var movieRewardChapterId = 0
    /**
     * Set by load. While it is null, playMovieReward and getReward return at once.
     */
    private var movieRewardManager: MovieRewardManager? = null

    /**
     * Holds whatever applyViewData last set. pageCount, the landscape item count, the finished
     * flag, coin, billing and chapter links are all read from it, and each read falls back to 0,
     * false or no action before the first load.
     */
    private val viewData = MutableLiveData<ViewerViewData>()
    val viewDataLiveData: LiveData<ViewerViewData> = viewData

    /**
     * Almost every UI instruction goes through this one stream. Some methods set several values
     * back to back (applyViewData sets up to four), so the observer has to handle each value as it
     * is set rather than only the latest one.
     */
    private val events = LiveEvent<MangaViewerEvent>()
    val event: LiveData<MangaViewerEvent> = events

    /**
     * Starts at false. toggleOrientation does nothing if this is ever null, and updatePageState
     * returns early in that case.
     */
    private val isLandscape = LiveEvent<Boolean>().apply { setValue(false) }
    val landscapeLive: LiveData<Boolean> = isLandscape

    /**
     * Holds the index within the current orientation's page list. It is a landscape index while
     * landscape and a portrait index otherwise.
     */
    private val pageCursor = LiveEvent<Int>().apply { setValue(0) }
    val pageCursorLive: LiveData<Int> = pageCursor

    // 縦画面基準の現在のページ番号
    private val portraitPageCursor = LiveEvent<Int>().apply { setValue(0) }
    /**
     * This cursor is always in portrait terms. In landscape it is the converted toPortraitPage
     * value, so a page slider keeps one scale.
     */
    val currentPageLiveData: LiveData<Int> = portraitPageCursor

    /**
     * Used only by the movie-reward playback and its cancel. Other network calls signal loading
     * with ShowLoading and HideLoading events instead.
     */
    val loadingState = LiveEvent<LoadingState>()
    val loadingStateLive: LiveData<LoadingState> = loadingState

    /**
     * Starts true and is changed only by hideUi and showUi, which are the only places that emit
     * HideMenu and ShowMenu.
     */
    private var isUiVisible = true

    /**
     * Collects every Rx subscription started here. Once onDestroy has disposed it, RxJava disposes
     * anything added later straight away.
     */
    private val disposables = CompositeDisposable()

    // 閉じる際に実行するアクション(後から積まれたものから実行される)
    private var closeActions = ArrayDeque<() -> Unit>()

    /**
     * This is the portrait page count and is 0 before any data arrives. goToNextPage uses it as
     * the upper bound while in portrait.
     */
    val pageCount: Int
        get() = viewData.value?.portraitPages?.size ?: 0

    /**
     * Cancels the playing reward video and clears the loading state that playMovieReward set.
     */
    fun cancelCoinByConfirmDialog() {
        movieRewardManager?.cancel()
        loadingState.value = LoadingState.Loaded
    }

    /** The coins a movie reward brought. */
    val coinMessage = LiveEvent<MangaViewerEvent.ShowCoinNotice>()

    /**
     * Entry point the UI uses to ask for the reward directly, bypassing both playback and polling.
     */
    fun requestReward() = getReward()

    /**
     * Called once the UI has finished the in-app review, so the next close action on the stack
     * runs.
     */
    fun onReviewRequestCompleted() = popCloseAction()

    /** The achievement popup's reward (the popup names no challenge): the read title's done READ challenge is received as the challenge list does, then the close goes on. */
    fun requestChallengeReward() {
        // If no data is loaded, titleId is null, and only a challenge whose targetId is also null
        // can match.
        val titleId = viewData.value?.titleIndex?.id
        // popCloseAction is called only after the lookup and the receive call inside the coroutine
        // have returned. It runs even when no challenge matched.
        viewModelScope.launch {
            getChallengeListUseCase.execute().challenges.firstOrNull {
                it.type == Challenge.ChallengeType.READ && it.status == Challenge.ChallengeStatus.DONE && it.reward.targetId == titleId
            }?.let { receiveChallengeIncentiveUseCase.execute(it.id) }
            popCloseAction()
        }
    }

    fun requestChallengeCancel() = popCloseAction()

    /**
     * Runs the whole init again with the stored request, including tracking. Before the first init
     * it does nothing.
     */
    fun reloadManga() {
        request?.let { init(it) }
    }

    /** The read-end popup's next button: the chapter after this one, confirmed first when paid. */
    fun readNext(titleGenre: TitleGenre, index: Int) {
        // The chapter opened is viewData's nextChapter. titleGenre and index are only logged.
        Timber.d("readNext %s %d", titleGenre, index)
        viewData.value?.nextChapter?.let { openChapterByGenre(it) }
    }

    fun showTitleList() {
        // Returns without an event until view data with a title index has been loaded.
        val index = viewData.value?.titleIndex ?: return
        events.value = MangaViewerEvent.ShowTitleList(index.id, index.genre)
    }

    fun showComments() {
        val index = viewData.value?.titleIndex ?: return
        events.value = MangaViewerEvent.ShowComments(index.id)
    }

    /**
     * Goes through the close API with shouldVote true. CloseViewer is emitted only as the last
     * action on the close stack.
     */
    fun close() {
        closeViewer()
    }

    fun onMenuClick() {
        events.value = MangaViewerEvent.Menu
    }

    fun onOptionClick() {
        events.value = MangaViewerEvent.Option
    }

    /**
     * Flips the menu based on isUiVisible, which this class tracks itself rather than reading from
     * the view.
     */
    fun toggleUi() {
        if (isUiVisible) hideUi() else showUi()
    }

    /**
     * Back, the close button, home, detail and dismiss all resolve to the same pop. Whatever sits
     * on the close stack at that moment decides what each press does.
     */
    fun processBackEvent() {
        popCloseAction()
    }

    fun onCloseButtonClick() {
        popCloseAction()
    }

    /**
     * Each switch converts the current index into the other orientation's numbering before telling
     * the UI.
     */
    fun toggleOrientation() {
        when (isLandscape.value) {
            true -> switchToPortrait()
            false -> switchToLandscape()
            else -> Unit
        }
    }

    fun showTitleDetail() {
        val index = viewData.value?.titleIndex ?: return
        events.value = MangaViewerEvent.ShowTitleDetail(index.id)
    }

    /**
     * Only finished data lets a tap toggle the menu.
     */
    fun toggleUiIfFinished() {
        if (isViewDataFinished()) if (isUiVisible) hideUi() else showUi()
    }

    fun shareToFirstSns() = shareSns { MangaViewerEvent.Share1(it) }
    fun shareToSecondSns() = shareSns { MangaViewerEvent.Share2(it) }
    fun shareToThirdSns() = shareSns { MangaViewerEvent.Share3(it) }
    fun shareToFourthSns() = shareSns { MangaViewerEvent.Share4(it) }
    fun shareToFifthSns() = shareSns { MangaViewerEvent.Share5(it) }

    /**
     * The text joins sns text and shareUrl with a space. Kotlin string templates print a null part
     * as the word null, including when no data is loaded.
     */
    private fun shareSns(make: (String) -> MangaViewerEvent) {
        val text = "${viewData.value?.sns?.text} ${viewData.value?.sns?.shareUrl}"
        events.value = make(text)
    }

    /**
     * Calls the close API first, and opens the chapter as the action left at the bottom of the
     * close stack.
     */
    fun openCurrentChapter() {
        viewData.value?.currentChapter?.let { closeThenChapter(it) }
    }

    fun openNextChapter() {
        viewData.value?.nextChapter?.let { closeThenChapter(it) }
    }

    fun onHomeClick() {
        popCloseAction()
    }

    /**
     * The bound depends on the orientation. With 10 landscape items, landscapePage 8 moves to 9
     * and emits PageSelected(9), but at 9 nothing happens because 9 + 1 < 10 fails.
     */
    fun goToNextPage() {
        if (isLandscape.value == true) {
            if (landscapePage + 1 < getPageItemCount()) {
                ++landscapePage
                emitPageSelected(landscapePage)
            }
        } else {
            if (portraitPage + 1 < pageCount) {
                ++portraitPage
                emitPageSelected(portraitPage)
            }
        }
    }

    fun onDetailClick() {
        popCloseAction()
    }

    fun onDismissClick() {
        popCloseAction()
    }

    fun onChapterListClick() {
        events.value = MangaViewerEvent.ChapterList
    }

    fun onThumbnailClick() {
        events.value = MangaViewerEvent.Thumbnail
    }

    /**
     * Stops at index 0 in either orientation. At 0 nothing is emitted.
     */
    fun goToPreviousPage() {
        if (isLandscape.value == true) {
            if (landscapePage > 0) {
                --landscapePage
                emitPageSelected(landscapePage)
            }
        } else {
            if (portraitPage > 0) {
                --portraitPage
                emitPageSelected(portraitPage)
            }
        }
    }

    fun onOverlayDismiss() {
        events.value = MangaViewerEvent.OverlayDismiss
    }

    /**
     * Viewing days are recorded on every ON_CREATE, which includes each time the host is
     * recreated.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        saveViewerViewingDaysUseCase.execute()

        // Polling starts only if load was called before ON_CREATE. A manager set
        // later is used only by later calls.
        movieRewardManager?.run {
            pollUntilAvailable { getReward() }
        }
    }

    /**
     * In-flight calls are cut off here, so results that arrive after destroy emit nothing.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        disposables.dispose()
    }

    /**
     * Emits HideLoading so no indicator is left showing in the background. Running calls are not
     * stopped.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        hideLoading()
    }

    fun onPageJumpClick() {
        events.value = MangaViewerEvent.PageJump
    }

    fun onSwipeClose() {
        close()
    }

    /**
     * Only asks the UI to move. The counters change when the UI reports the move back through
     * onPageScrolled.
     */
    fun onPageSeek(index: Int) {
        emitPageSelected(index)
    }

    /**
     * The index is written into both counters. Only the one for the current orientation is used,
     * and an orientation switch recomputes the other from it.
     */
    fun onPageScrolled(index: Int) {
        portraitPage = index
        landscapePage = index
        updatePageState()
        if (isLandscape.value == true) {
            // 横
            if (viewData.value?.isLandscapeEnd(index) == true) {
                events.value = MangaViewerEvent.Empty
                clearLastReadPage()
                return
            }

            val pages = viewData.value?.landscapePages ?: return
            // Guards against an index past the list. Such an index still reaches saveLastReadPage.
            if (index < pages.size) {
                when (pages[index]) {
                    is ComicPageItem.LandscapeLastPage,
                    is ComicPageItem.LandscapeAfterwordPage -> {
                        showUi()
                    }
                    else -> Unit
                }
            }
            saveLastReadPage()
        } else {
            // 縦
            if (viewData.value?.isPortraitEnd(index) == true) {
                // At the portrait end, finished data reopens the menu and other data emits Empty.
                // In both cases the stored page is cleared.
                if (isViewDataFinished()) {
                    events.value = MangaViewerEvent.ShowMenu
                } else {
                    events.value = MangaViewerEvent.Empty
                }
                clearLastReadPage()
                return
            }

            val pages = viewData.value?.portraitPages ?: return
            if (index < pages.size) {
                when (pages[index]) {
                    is ComicPageItem.PortraitLastPage,
                    is ComicPageItem.PortraitAfterwordPage -> {
                        showUi()
                    }
                    else -> Unit
                }
            }
            saveLastReadPage()
        }
    }

    fun openComic(titleId: Int) {
        events.value = MangaViewerEvent.Comic(titleId)
    }

    /**
     * Opens contentId unread, left to right, in the same genre and orientation as the current
     * request.
     */
    fun requestHorizontalReadLogs(contentId: Int) {
        openPage(id = contentId, isRead = false, leftToRight = true)
    }

    fun gotoRead(contentId: Int) {
        openPage(id = contentId, isRead = false, leftToRight = false)
    }

    fun onVoteRequested(contentId: Int) {
        createParkRequest(ParkRequest.VoteRequest(contentId))
    }

    /**
     * Emits the target index only. The counters are left for onPageScrolled to update.
     */
    private fun emitPageSelected(index: Int) {
        events.value = MangaViewerEvent.PageSelected(index)
    }

    /**
     * Sent once per init, so a reload or a restore counts as another view of the chapter.
     */
    private fun trackViewerPageView(chapterId: Int) {
        tracker.send(
            Tracker.Screen.MANGA_VIEWER,
            Tracker.Label("manga_viewer", chapterId.toString())
        )
    }

    /**
     * Only COMIC and MAGAZINE have a detail screen here. Other genres are ignored.
     */
    fun onGenreSelected(genre: TitleGenre, id: Int) {
        when (genre) {
            TitleGenre.COMIC -> events.value = MangaViewerEvent.ShowVolumeDetail(id)
            TitleGenre.MAGAZINE -> events.value = MangaViewerEvent.ShowIssueDetail(id)
            else -> Unit
        }
    }

    /**
     * The parameter order tells the two overloads apart. This one, with genre first, routes to a
     * per-genre screen, while the one with id first emits a single Genre event.
     */
    fun onGenreTapped(genre: TitleGenre, id: Int) {
        when (genre) {
            TitleGenre.MANGA -> events.value = MangaViewerEvent.Manga(id)
            TitleGenre.COMIC -> events.value = MangaViewerEvent.Comic(id)
            TitleGenre.MAGAZINE -> events.value = MangaViewerEvent.Magazine(id)
            TitleGenre.LAB -> events.value = MangaViewerEvent.Lab(id)
            else -> Unit
        }
    }

    /**
     * The id must be stored before playback starts, because getReward reads it back only when a
     * Granted result arrives.
     */
    fun requestMovieReward(chapterId: Int) {
        Timber.d("onClickMovieReward")
        movieRewardChapterId = chapterId
        playMovieReward()
    }

    /** A double tap on a chapter's page (ChapterViewerController) shows or hides the menu. */
    fun onPageDoubleTap(x: Float, y: Float) = toggleUi()

    /** The end page's favourite button adds the title to the bookmarks. */
    fun onAddFavoriteClick() {
        // Passing false means this always adds the bookmark and never deletes it.
        viewData.value?.titleIndex?.let { addBookmarkRequest(it.id, false) }
    }

    /**
     * Opens directly or shows the confirm dialog, with no close API call, unlike
     * onChapterSelected.
     */
    fun onChapterClick(chapter: Chapter) {
        openChapter(chapter)
    }

    /**
     * The event is emitted only after the close API succeeds and the actions stacked above it have
     * been popped.
     */
    fun onEventClick(event: Event) {
        closeThenEvent(event)
    }

    fun onChapterSelected(chapter: Chapter) {
        closeThenChapter(chapter)
    }

    fun onTitleSelected(titleId: Int, titleGenre: TitleGenre) {
        // Wraps the title as a TITLE event so it takes the same close-then-open route as
        // onEventClick.
        closeThenEvent(Event.create(EventType.TITLE, titleGenre, titleId))
    }

    fun onGenreTapped(id: Int, titleGenre: TitleGenre) {
        events.value = MangaViewerEvent.Genre(id, titleGenre)
    }

    fun onZoomChanged(scaleX: Float, scaleY: Float) {
        events.value = MangaViewerEvent.Zoom(scaleX, scaleY)
    }

    /**
     * The flag is the current state, so it acts as a toggle. true sends DeleteBookmarkRequest and
     * false sends AddBookmarkRequest, and each is handled through createParkRequest.
     */
    fun addBookmarkRequest(contentId: Int, isBookmarked: Boolean) {
        if (isBookmarked) {
            createParkRequest(ParkRequest.DeleteBookmarkRequest(contentId))
        } else {
            createParkRequest(ParkRequest.AddBookmarkRequest(contentId))
        }
    }

    /**
     * A missing key gives 0 from Bundle.getInt, which means no pending reward chapter. A restored
     * request triggers a fresh init, which means loading, showing the menu and tracking again.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.run {
            movieRewardChapterId = getInt("movie_reward_chapter_id")
            request = getParcelable<Parcelable>("manga_viewer_request") as? MangaViewerRequest

            // 復元したMangaViewerRequestで再度ロードする
            request?.let {
                init(it)
            }
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            // Keys must match those read in onRestoreInstanceState.
            putInt("movie_reward_chapter_id", movieRewardChapterId)
            putParcelable("manga_viewer_request", request)
        }
    }

    /**
     * Only stores the manager. Nothing is played or polled here.
     */
    fun load(manager: MovieRewardManager) {
        movieRewardManager = manager
    }

    fun init(request: MangaViewerRequest) {
        // A chapter id of 0 or less shows the illegal_chapter_id toast.
        if (request.chapterId <= 0) {
            events.value = MangaViewerEvent.ShowToast(R.string.illegal_chapter_id)
        }
        this.request = request

        // Each genre maps to its own load request. Any other genre loads nothing, but the menu is
        // still shown and the view is tracked.
        when (request.titleGenre) {
            TitleGenre.MANGA -> createParkRequest(
                ParkRequest.ShowMangaRequest(
                    request.chapterId,
                    request.fromTutorial,
                    request.isFree
                )
            )
            TitleGenre.COMIC -> createParkRequest(
                ParkRequest.ShowComicRequest(
                    request.chapterId,
                    request.fromTutorial,
                    request.isFree
                )
            )
            TitleGenre.LAB -> createParkRequest(
                ParkRequest.ShowLabMangaRequest(
                    request.chapterId,
                    request.fromTutorial,
                    request.isFree
                )
            )
            TitleGenre.MAGAZINE -> createParkRequest(
                ParkRequest.ShowMagazineRequest(
                    request.chapterId,
                    request.fromTutorial,
                    request.isFree
                )
            )
            else -> {
                // Nothing to do here
            }
        }

        showUi()
        trackViewerPageView(request.chapterId)
    }

    private fun isViewDataFinished(): Boolean = viewData.value?.isFinished ?: false

    private fun getPageItemCount(): Int = viewData.value?.landscapePages?.size ?: 0

    /**
     * Saved progress is always in portrait numbering, so a landscape index is converted, and the
     * result is 0 without data.
     */
    private fun getCurrentPageValue(): Int = if (isLandscape.value == true) {
        viewData.value?.toPortraitPage(landscapePage) ?: 0
    } else {
        portraitPage
    }

    /**
     * Publishes three values in this order: the portrait-based cursor, a PageCount event for the
     * current orientation's list size, and the orientation cursor.
     */
    private fun updatePageState() {
        val landscape = isLandscape.value ?: return
        if (landscape) {
            portraitPageCursor.value = viewData.value?.toPortraitPage(landscapePage) ?: 0
            events.value = MangaViewerEvent.PageCount(getPageItemCount())
            pageCursor.value = landscapePage
        } else {
            portraitPageCursor.value = portraitPage
            events.value = MangaViewerEvent.PageCount(pageCount)
            pageCursor.value = portraitPage
        }
    }

    private fun emitEvent(event: Event) {
        events.value = MangaViewerEvent.EventOpen(event)
    }

    /**
     * Emits MovieRewarded only when the reward exists and isRewarded is true. A null reward emits
     * nothing.
     */
    private fun emitMovieRewardIfRewarded(reward: MovieReward?) {
        if (reward?.isRewarded == true) {
            events.value = MangaViewerEvent.MovieRewarded
        }
    }

    /**
     * Nothing is opened here. The UI gets a confirm dialog with the coin balance, the optional
     * reward and billing state, and the chapter's own genre.
     */
    private fun openChapterWith(
        chapter: Chapter,
        coin: Coin,
        reward: MovieReward?,
        summaryState: BillingItem?
    ) {
        events.value =
            MangaViewerEvent.ShowConfirmDialog(chapter, coin, reward, chapter.titleGenre, summaryState)
    }

    /**
     * Public so the UI can pass back any ParkRequest, including one carried by an error dialog.
     * Subtypes not listed here are ignored.
     */
    fun createParkRequest(request: ParkRequest) {
        // The close action pushed for a ViewerCloseRequest pops the entry below it, so the action
        // left by the failed call still runs. Error events carry the request that
        // failed, so passing it back here repeats that call.
        when (request) {
            is ParkRequest.ShowMangaRequest -> showMangaRequest(request)
            is ParkRequest.ShowComicRequest -> showComicRequest(request)
            is ParkRequest.ShowLabMangaRequest -> showLabMangaRequest(request)
            is ParkRequest.ShowMagazineRequest -> showMagazineRequest(request)
            is ParkRequest.AddBookmarkRequest -> addBookmarkRequest(request)
            is ParkRequest.DeleteBookmarkRequest -> deleteBookmarkRequest(request)
            is ParkRequest.ViewerCloseRequest -> closeViewerRequest(request) { popCloseAction() }
            is ParkRequest.VoteRequest -> sendVote(request)
            is ParkRequest.DidFinishMovieRewardRequest -> {
                // Only a VIEWED status asks for the reward again. Every other status is dropped.
                if (request.status == proto.api.park.MovieReward.MovieRewardStatus.VIEWED) {
                    getReward()
                }
            }
            else -> {
                // Nothing to do here
            }
        }
    }

    /**
     * Access state picks the route for MANGA. FREE opens unread right to left, PURCHASED opens as
     * read left to right, YOMIKAESHI opens as read right to left, and the rental, purchase,
     * early-read and premium states show the confirm dialog. COMIC and MAGAZINE open directly only
     * when isLocked is set, and LAB always opens.
     */
    private fun openChapterByGenre(chapter: Chapter) {
        when (chapter.titleGenre) {
            TitleGenre.MANGA -> when (chapter.accessState) {
                Chapter.AccessState.FREE -> openPage(
                    id = chapter.id,
                    isRead = false,
                    leftToRight = false
                )
                Chapter.AccessState.PURCHASED -> openPage(
                    id = chapter.id,
                    isRead = true,
                    leftToRight = true
                )
                Chapter.AccessState.YOMIKAESHI -> openPage(
                    id = chapter.id,
                    isRead = true,
                    leftToRight = false
                )
                Chapter.AccessState.RENTAL,
                Chapter.AccessState.RENTAL_EVENT_COIN,
                Chapter.AccessState.RENTAL_PAID_COIN,
                Chapter.AccessState.RENTAL_PURCHASE,
                Chapter.AccessState.PURCHASE_ONLY,
                Chapter.AccessState.SAKIYOMI,
                Chapter.AccessState.PREMIUM -> {
                    // Without a coin value, none of the paid states show anything.
                    val coin = viewData.value?.coin ?: return
                    val mangaViewData = viewData.value as? ViewerViewData.Manga
                    openChapterWith(
                        chapter = chapter,
                        coin = coin,
                        reward = mangaViewData?.movieReward,
                        summaryState = viewData.value?.billingItem
                    )
                    emitMovieRewardIfRewarded(mangaViewData?.movieReward)
                }
                else -> Unit
            }
            // These genres never pass a movie reward to the dialog.
            TitleGenre.COMIC,
            TitleGenre.MAGAZINE -> {
                if (chapter.isLocked) {
                    openPage(id = chapter.id, isRead = true, leftToRight = true)
                    return
                }

                val coin = viewData.value?.coin ?: return
                openChapterWith(
                    chapter = chapter,
                    coin = coin,
                    reward = null,
                    summaryState = viewData.value?.billingItem
                )
            }
            TitleGenre.LAB -> openPage(id = chapter.id, isRead = false, leftToRight = false)
            else -> Unit
        }
    }

    /**
     * Applies the COMIC/MAGAZINE rule to any genre. isLocked opens as read left to right, and
     * otherwise the confirm dialog is shown if a coin value is loaded.
     */
    fun openChapter(chapter: Chapter) {
        if (chapter.isLocked) {
            openPage(id = chapter.id, isRead = true, leftToRight = true)
        } else {
            val coin = viewData.value?.coin ?: return
            openChapterWith(
                chapter = chapter,
                coin = coin,
                reward = null,
                summaryState = viewData.value?.billingItem
            )
        }
    }

    private fun closeThenChapter(chapter: Chapter) {
        // The close is reported for the chapter being read now, with shouldVote false, so no
        // review or read-end step is added for this route.
        val chapterId = request?.chapterId ?: return
        closeViewerRequest(ParkRequest.ViewerCloseRequest(chapterId, false)) {
            openChapterByGenre(chapter)
        }
    }

    private fun closeThenEvent(event: Event) {
        val chapterId = request?.chapterId ?: return
        closeViewerRequest(ParkRequest.ViewerCloseRequest(chapterId, false)) {
            emitEvent(event)
        }
    }

    /**
     * The new request keeps the current genre, orientation and skipsClosePopup, so the next viewer
     * opens in the same layout.
     */
    private fun openPage(id: Int, isRead: Boolean, leftToRight: Boolean) {
        if (id == 0) return
        val targetRequest = request ?: return

        val request = MangaViewerRequest.create(
            id,
            isRead,
            leftToRight,
            false,
            targetRequest.titleGenre,
            isLandscape.value ?: false,
            targetRequest.skipsClosePopup
        )

        events.value = MangaViewerEvent.ShowViewer(request)
    }

    /**
     * viewData is set before any event, so observers reacting to the events already see the new
     * data.
     */
    private fun applyViewData(data: ViewerViewData) {
        viewData.value = data
        events.value = MangaViewerEvent.ShowHorizontalViewer
        portraitPage = data.portraitPage
        landscapePage = data.landscapePage

        // Finished data always starts in portrait events, but isLandscape is left as it was.
        if (data.isFinished) {
            events.value = MangaViewerEvent.Portrait(portraitPage)
            events.value = MangaViewerEvent.ViewDataFinished
        } else {
            // With no stored request, the unfinished branch returns before ViewDataReady and
            // updatePageState.
            val viewerRequest = request ?: return
            if (viewerRequest.isLandscape) {
                isLandscape.value = true
                events.value = MangaViewerEvent.Landscape(landscapePage)
            } else {
                isLandscape.value = false
                events.value = MangaViewerEvent.Portrait(portraitPage)
            }
            events.value = MangaViewerEvent.ViewDataReady
        }
        updatePageState()
    }

    /**
     * loadingState goes to Loading on subscribe and back to Loaded when the ad shows, on error and
     * on termination. A close with reward starts polling for the reward result.
     */
    private fun playMovieReward() {
        val manager = movieRewardManager ?: return
        manager.play()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loadingState.value = LoadingState.Loading }
            .doFinally { loadingState.value = LoadingState.Loaded }
            .subscribeBy(
                onNext = { event ->
                    when (event) {
                        MovieRewardManager.RewardEvent.ON_SHOW -> {
                            loadingState.value = LoadingState.Loaded
                        }
                        MovieRewardManager.RewardEvent.ON_AD_CLOSE_WITH_REWARD -> {
                            manager.pollUntilAvailable { getReward() }
                        }
                        else -> Unit
                    }
                },
                onError = {
                    loadingState.value = LoadingState.Loaded
                    events.value =
                        MangaViewerEvent.ShowToast(R.string.error_movie_reward_fail_playback)
                },
                onComplete = {}
            )
            .addTo(disposables)
    }

    /**
     * The result decides what happens. Rejected shows a toast, Granted posts the coin notice and
     * opens movieRewardChapterId, and Pending does nothing. An error opens a dialog whose retry
     * request is DidFinishMovieRewardRequest(VIEWED), which createParkRequest turns back into this
     * call.
     */
    private fun getReward() {
        val manager = movieRewardManager ?: return
        getRewardUseCase.execute(manager)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doFinally { hideLoading() }
            .subscribeBy(
                onSuccess = {
                    when (it) {
                        is GetRewardUseCase.RewardResult.Rejected -> {
                            events.value =
                                MangaViewerEvent.ShowToast(R.string.error_movie_reward_reject)
                        }
                        is GetRewardUseCase.RewardResult.Granted -> {
                            coinMessage.value = MangaViewerEvent.ShowCoinNotice(it.coin)
                            // Opens the chapter recorded by onMovieRewardClick. That id survives
                            // recreation through onSaveInstanceState and onRestoreInstanceState. With no click
                            // recorded it is 0 and openPage does nothing.
                            openPage(id = movieRewardChapterId, isRead = false, leftToRight = false)
                        }
                        is GetRewardUseCase.RewardResult.Pending -> {
                            // Nothing to do here
                        }
                    }
                },
                onError = { error ->
                    events.value = MangaViewerEvent.ShowParkDialog(
                        error as ApiError,
                        ParkRequest.DidFinishMovieRewardRequest(proto.api.park.MovieReward.MovieRewardStatus.VIEWED)
                    )
                }
            )
            .addTo(disposables)
    }

    /**
     * These go through the event stream, unlike loadingState, so the two indicators are set
     * independently.
     */
    private fun showLoading() {
        events.value = MangaViewerEvent.ShowLoading
    }

    private fun hideLoading() {
        events.value = MangaViewerEvent.HideLoading
    }

    /**
     * Fire and forget. A null request saves under chapter id 0, and the page value is always in
     * portrait numbering.
     */
    private fun saveLastReadPage() {
        saveLastReadPageNumberUseCase.execute(
            LastReadPageNumber(
                request?.chapterId ?: 0,
                getCurrentPageValue()
            )
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
            .addTo(disposables)
    }

    /**
     * Fire and forget, keyed the same way as saveLastReadPage, using 0 when no request is stored.
     */
    private fun clearLastReadPage() {
        clearLastReadPageNumberUseCase.execute(
            request?.chapterId ?: 0
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
            .addTo(disposables)
    }

    /**
     * The orientation flag is set first, so updatePageState publishes landscape values. Without
     * data the index falls back to 0.
     */
    private fun switchToLandscape() {
        isLandscape.value = true
        landscapePage = viewData.value?.toLandscapePage(portraitPage) ?: 0
        events.value = MangaViewerEvent.Landscape(landscapePage)
        updatePageState()
    }

    /**
     * Mirrors switchToLandscape. The landscape index is converted back to a portrait one, or 0
     * without data.
     */
    private fun switchToPortrait() {
        isLandscape.value = false
        portraitPage = viewData.value?.toPortraitPage(landscapePage) ?: 0
        events.value = MangaViewerEvent.Portrait(portraitPage)
        updatePageState()
    }

    // 横画面の場合は縦画面に戻す
    private fun resetToPortrait() {
        if (isLandscape.value == true) {
            switchToPortrait()
        }
    }

    /**
     * The CloseViewer action is pushed first, so it sits under any review or popup step and runs
     * last.
     */
    private fun closeViewer() {
        val chapterId = request?.chapterId ?: return
        closeViewerRequest(ParkRequest.ViewerCloseRequest(chapterId, true)) {
            events.value = MangaViewerEvent.CloseViewer
        }
    }

    // 最後に積まれた終了時アクションを取り出して実行する
    private fun popCloseAction() {
        // With nothing pushed yet (a back press on an open chapter) the viewer starts closing. The
        // action is removed before it is invoked, so an action that calls popCloseAction itself
        // reaches the next one down.
        closeActions.removeLastOrNull()?.invoke() ?: closeViewer()
    }

    private fun hideUi() {
        isUiVisible = false
        events.value = MangaViewerEvent.HideMenu
    }

    private fun showUi() {
        isUiVisible = true
        events.value = MangaViewerEvent.ShowMenu
    }

    /**
     * zip waits for both the view data and the stored page, and an error from either goes to
     * onError. For example, a stored page 5 sets portraitPage 5 and landscapePage to
     * toLandscapePage(5). This genre also checks the movie reward after applying.
     */
    private fun showMangaRequest(request: ParkRequest.ShowMangaRequest) {
        Single.zip(
            getMangaViewerViewDataUseCase.execute(
                request.chapterId,
                request.fromTutorial,
                request.isFree
            ),
            findLastReadPageNumberUseCase.execute(request.chapterId),
            BiFunction { viewData: ViewerViewData.Manga, lastReadPageNumber: LastReadPageNumber ->
                Pair(viewData, lastReadPageNumber)
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doFinally { hideLoading() }
            .subscribeBy(
                onSuccess = { (data, lastReadPage) ->
                    Timber.d("onSuccess")
                    applyViewData(
                        data.copy(
                            portraitPage = lastReadPage.pageNumber,
                            landscapePage = data.toLandscapePage(lastReadPage.pageNumber)
                        )
                    )
                    emitMovieRewardIfRewarded(data.movieReward)
                },
                onError = {
                    Timber.d("onError: %s", it.message)
                    events.value = MangaViewerEvent.ShowParkDialog(it as ApiError, request)
                }
            )
            .addTo(disposables)
    }

    /**
     * Same flow as showMangaRequest without the movie-reward check.
     */
    private fun showComicRequest(request: ParkRequest.ShowComicRequest) {
        Single.zip(
            getComicViewerViewDataUseCase.execute(
                request.chapterId,
                request.fromTutorial,
                request.isFree
            ),
            findLastReadPageNumberUseCase.execute(request.chapterId),
            BiFunction { viewData: ViewerViewData.Comic, lastReadPageNumber: LastReadPageNumber ->
                Pair(viewData, lastReadPageNumber)
            }
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doFinally { hideLoading() }
            .subscribeBy(
                onSuccess = { (data, lastReadPage) ->
                    Timber.d("onSuccess")
                    applyViewData(
                        data.copy(
                            portraitPage = lastReadPage.pageNumber,
                            landscapePage = data.toLandscapePage(lastReadPage.pageNumber)
                        )
                    )
                },
                onError = {
                    Timber.d("onError: %s", it.message)
                    events.value = MangaViewerEvent.ShowParkDialog(it as ApiError, request)
                }
            )
            .addTo(disposables)
    }

    /**
     * Same flow as showComicRequest for lab data.
     */
    private fun showLabMangaRequest(request: ParkRequest.ShowLabMangaRequest) {
        Single.zip(
            getLabViewerViewDataUseCase.execute(
                request.chapterId,
                request.fromTutorial,
                request.isFree
            ),
            findLastReadPageNumberUseCase.execute(request.chapterId),
            BiFunction { viewData: ViewerViewData.Lab, lastReadPageNumber: LastReadPageNumber ->
                Pair(viewData, lastReadPageNumber)
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doFinally { hideLoading() }
            .subscribeBy(
                onSuccess = { (data, lastReadPage) ->
                    Timber.d("onSuccess")
                    applyViewData(
                        data.copy(
                            portraitPage = lastReadPage.pageNumber,
                            landscapePage = data.toLandscapePage(lastReadPage.pageNumber)
                        )
                    )
                },
                onError = {
                    Timber.d("onError: %s", it.message)
                    events.value = MangaViewerEvent.ShowParkDialog(it as ApiError, request)
                }
            )
            .addTo(disposables)
    }

    /**
     * Same flow as showComicRequest for magazine data.
     */
    private fun showMagazineRequest(request: ParkRequest.ShowMagazineRequest) {
        Single.zip(
            getMagazineViewerViewDataUseCase.execute(
                request.chapterId,
                request.fromTutorial,
                request.isFree
            ),
            findLastReadPageNumberUseCase.execute(request.chapterId),
            BiFunction { viewData: ViewerViewData.Magazine, lastReadPageNumber: LastReadPageNumber ->
                Pair(viewData, lastReadPageNumber)
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doFinally { hideLoading() }
            .subscribeBy(
                onSuccess = { (data, lastReadPage) ->
                    Timber.d("onSuccess")
                    applyViewData(
                        data.copy(
                            portraitPage = lastReadPage.pageNumber,
                            landscapePage = data.toLandscapePage(lastReadPage.pageNumber)
                        )
                    )
                },
                onError = {
                    Timber.d("onError: %s", it.message)
                    events.value = MangaViewerEvent.ShowParkDialog(it as ApiError, request)
                }
            )
            .addTo(disposables)
    }

    /**
     * Emits BookmarkChanged on success, where an add emits BookmarkAdded. A failure offers this
     * same request for retry.
     */
    private fun deleteBookmarkRequest(request: ParkRequest.DeleteBookmarkRequest) {
        bookmarkRepository.delete(request.titleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doFinally { hideLoading() }
            .subscribeBy(
                onSuccess = {
                    events.value = MangaViewerEvent.BookmarkChanged
                },
                onError = {
                    Timber.d("addBookmark onError: %s", it.message)
                    events.value = MangaViewerEvent.ShowParkDialog(it as ApiError, request)
                }
            )
            .addTo(disposables)
    }

    private fun addBookmarkRequest(request: ParkRequest.AddBookmarkRequest) {
        bookmarkRepository.add(request.titleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doFinally { hideLoading() }
            .subscribeBy(
                onSuccess = {
                    events.value = MangaViewerEvent.BookmarkAdded
                },
                onError = {
                    Timber.d("addBookmark onError: %s", it.message)
                    events.value = MangaViewerEvent.ShowParkDialog(it as ApiError, request)
                }
            )
            .addTo(disposables)
    }

    /**
     * For example, with closeThenChapter the stack is [open]. On success with review and a manga
     * popup it becomes [open, review, popup], and the pop runs the popup handler. A handler that
     * pops reaches review, whose ShowInAppReview waits for onReviewRequestCompleted to pop open.
     * On error nothing is popped.
     */
    private fun closeViewerRequest(
        request: ParkRequest.ViewerCloseRequest,
        action: () -> Unit
    ) {
        closeActions.add(action)
        viewerRepository.close(request.chapterId, true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doFinally { hideLoading() }
            .subscribeBy(
                onSuccess = {
                    Timber.d("loadCloseApi : onResponse")
                    Timber.d(it.toString())

                    // レビュー誘導を終了時アクションとして積む
                    if (shouldInAppReviewUseCase.execute() && request.shouldVote) {
                        // Pushed before the popup step, so the review comes after the popup.
                        closeActions.add { events.value = MangaViewerEvent.ShowInAppReview }
                    }

                    if (this.request?.titleGenre == TitleGenre.MANGA && it.hasPopup) {
                        // Only MANGA requests get a popup step. The step captures this response
                        // and the close request's shouldVote.
                        closeActions.add { handleClosePopup(it, request.shouldVote) }
                    }

                    popCloseAction()
                },
                onError = {
                    Timber.d("loadCloseApi : onError: %s", it.message)
                    events.value = MangaViewerEvent.ShowParkDialog(it as ApiError, request)
                }
            )
            .addTo(disposables)
    }

    /**
     * Each popup type has its own rule. CHALLENGE is always shown in portrait. TITLE and PROFILE
     * show the read-end popup only when shouldVote is set and skipsClosePopup is not. REVIEW shows
     * the in-app review only when shouldVote is set, the review use case returns false and the
     * popup is not skipped. Every other route pops straight away, and shown popups wait for their
     * UI callback to pop.
     */
    private fun handleClosePopup(response: ViewerCloseResponse, shouldVote: Boolean) {
        val onChallenge: (ViewerClosePopup) -> Unit = { popup ->
            resetToPortrait()
            events.value = MangaViewerEvent.ShowChallengeAchievement(popup)
        }
        val onOther: (ViewerClosePopup) -> Unit = { popup ->
            when {
                request?.skipsClosePopup == true -> {
                    popCloseAction()
                }
                else -> {
                    resetToPortrait()
                    events.value = MangaViewerEvent.ShowReadEnd(popup)
                }
            }
        }
        val onFallback: () -> Unit = {
            when {
                request?.skipsClosePopup == true -> {
                    popCloseAction()
                }
                else -> {
                    events.value = MangaViewerEvent.ShowInAppReview
                }
            }
        }

        // The popup type is read from the response's popup, so the same response can lead to
        // different steps depending on shouldVote.
        val popup = ViewerClosePopup.fromResponse(response.popup)
        when (popup.getPopupType()) {
            ViewerPopup.PopupType.CHALLENGE -> onChallenge(popup)
            ViewerPopup.PopupType.TITLE,
            ViewerPopup.PopupType.PROFILE -> {
                when {
                    shouldVote -> onOther(popup)
                    else -> popCloseAction()
                }
            }
            ViewerPopup.PopupType.REVIEW -> {
                when {
                    shouldVote && !shouldInAppReviewUseCase.execute() -> onFallback()
                    else -> popCloseAction()
                }
            }
            else -> popCloseAction()
        }
    }

    /**
     * Unlike the other calls, no loading events are sent. Success emits VoteDone, and a failure
     * offers this request for retry.
     */
    private fun sendVote(request: ParkRequest.VoteRequest) {
        voteRepository.vote(request.contentId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    Timber.d("vote onNext")
                    Timber.d(it.toString())
                    events.value = MangaViewerEvent.VoteDone
                },
                onError = {
                    Timber.d("vote onError: $it")
                    events.value = MangaViewerEvent.ShowParkDialog(it as ApiError, request)
                }
            )
            .addTo(disposables)
    }
}
