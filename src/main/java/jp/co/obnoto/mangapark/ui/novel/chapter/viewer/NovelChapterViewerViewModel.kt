/*
 * Drives a novel chapter viewer screen. Requests and results travel as one-shot SpecialEvent
 * values on eventLiveData, while the loaded page lives in pageLiveData and its spinner state in
 * loadStatusLiveData. Loading, closing, reward checks and ads all run in viewModelScope
 * coroutines; each flips the status to Idle first and to Loaded at the end. Leaving a chapter
 * always closes the current one first. Follow-up work is parked in a small action queue that
 * either a successful close or a later onRewardClosed call drains. The current request and the
 * movie-reward chapter id survive process death through saveState and restoreState.
 */
package jp.co.obnoto.mangapark.ui.novel.chapter.viewer

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.data.model.Chapter.AccessState as ChapterAccessType
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.dataOrNull
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ParkRequest.ViewerCloseRequest
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.model.request.NovelChapterViewerRequest
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import moviereward.MovieRewardClient
import moviereward.MovieRewardEvent
import navigation.TitleNavigator
import novelcontent.NovelChapterContent
import novelviewer.GetNovelViewerViewUseCase
import review.SaveViewerViewingDaysUseCase
import review.ShouldInAppReviewUseCase
import reward.GetRewardUseCase
import moviereward.MaxAdLoadFailedException as MovieRewardException
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import viewer.CloseViewerUseCase
import viewer.SaveViewerViewsUseCase
import vote.VoteUseCase

class NovelChapterViewerViewModel @Inject constructor(
    private val getNovelViewerViewUseCase: GetNovelViewerViewUseCase,
    private val closeViewerUseCase: CloseViewerUseCase,
    private val getRewardUseCase: GetRewardUseCase,
    private val saveViewerViewingDaysUseCase: SaveViewerViewingDaysUseCase,
    private val shouldInAppReviewUseCase: ShouldInAppReviewUseCase,
    private val movieRewardClient: MovieRewardClient,
    private val saveViewerViewsUseCase: SaveViewerViewsUseCase,
    private val voteUseCase: VoteUseCase
) : ViewModel(), DefaultLifecycleObserver {

    private val loadStatusData = MutableLiveData<LoadStatus>()
    val loadStatusLiveData: LiveData<LoadStatus> = loadStatusData

    private val pageData = MutableLiveData<ApiResult<NovelChapterContent>>()
    val pageLiveData: LiveData<ApiResult<NovelChapterContent>> = pageData

    private val eventData = MutableLiveData<SpecialEvent<ViewerEvent>>()
    val eventLiveData: LiveData<SpecialEvent<ViewerEvent>> = eventData

    /**
     * Null until setRequest or restoreState runs; while it is null, reload, close and
     * chapter-switch calls do nothing.
     */
    private var request: NovelChapterViewerRequest? = null
    /**
     * Chapter waiting on a rewarded ad. Zero means none; loadViewer resets it to zero after it
     * navigates.
     */
    private var movieRewardChapterId = 0

    /**
     * Used as a stack: invokePendingAction takes the most recently added action, so a queued
     * review prompt runs before the navigation queued ahead of it.
     */
    private val actionQueue = ArrayDeque<() -> Unit>()
    /**
     * Holds only the latest ad-collection job, which is what cancelMovieReward stops.
     */
    private var job: Job? = null

    /**
     * Runs at most one action per call; anything older stays queued for the next call.
     */
    private fun invokePendingAction() {
        actionQueue.removeLastOrNull()?.invoke()
    }

    private fun loadRequest(request: NovelChapterViewerRequest) {
        viewModelScope.launch {
            loadStatusData.value = LoadStatus.Idle

            // Any ApiResult is stored as it is, so failures also reach page observers.
            pageData.value = getNovelViewerViewUseCase.execute(request)

            loadStatusData.value = LoadStatus.Loaded
        }
    }

    private fun closeViewer(request: ViewerCloseRequest, onRetry: () -> Unit) {
        viewModelScope.launch {
            loadStatusData.value = LoadStatus.Idle

            val result = closeViewerUseCase.execute(request.chapterId, true)

            // Worked case on success: onRetry is queued, then ShowReview if both checks pass. The
            // pop then shows the review, and onRetry waits for onRewardClosed. If ShowReview is
            // not queued, onRetry runs at once.
            when (result) {
                is ApiResult.ApiResultSuccess -> {
                    actionQueue.add(onRetry)
                    if (shouldInAppReviewUseCase.execute() && request.shouldVote) {
                        actionQueue.add { eventData.value = SpecialEvent(ViewerEvent.ShowReview) }
                    }
                    invokePendingAction()
                }
                is ApiResult.ApiResultFailure -> {
                    // The error keeps a lambda that repeats this same close with the same
                    // follow-up action.
                    result.error.retry { closeViewer(request, onRetry) }
                    eventData.postValue(SpecialEvent(ViewerEvent.ApiErrorEvent(result.error)))
                }
            }

            loadStatusData.value = LoadStatus.Loaded
        }
    }

    /**
     * Passes false as the second close argument, so the review prompt is never queued here unless
     * the request's shouldVote reads otherwise.
     */
    private fun closeAndOpen(chapter: Chapter) {
        request?.let {
            closeViewer(ViewerCloseRequest(it.id, false)) { openChapter(chapter) }
        }
    }

    private fun loadViewer(chapterId: Int) {
        viewModelScope.launch {
            loadStatusData.value = LoadStatus.Idle

            val result = getRewardUseCase.execute()

            if (result is ApiResult.ApiResultSuccess) {
                // A reward that is still required blocks navigation and shows the login-required
                // message instead.
                if (result.data.isRewardRequired()) {
                    eventData.value = SpecialEvent(ViewerEvent.ErrorMessage(R.string.error_login_required))
                } else {
                    navigateToViewer(chapterId = chapterId, isMovieReward = false, billingCoin = false)
                    movieRewardChapterId = 0
                }
            } else if (result is ApiResult.ApiResultFailure) {
                // Registers a retry of this same check before the error event is sent, so
                // observers can trigger it.
                result.error.retry { loadViewer(chapterId) }
                eventData.postValue(SpecialEvent(ViewerEvent.ApiErrorEvent(result.error)))
            }

            loadStatusData.value = LoadStatus.Loaded
        }
    }

    /**
     * Sends a fresh request as an event instead of loading in place; the receiver is expected to
     * open the viewer with it.
     */
    private fun navigateToViewer(chapterId: Int, isMovieReward: Boolean, billingCoin: Boolean) {
        eventData.value = SpecialEvent(
            ViewerEvent.Navigate(
                NovelChapterViewerRequest(
                    chapterId = chapterId,
                    isMovieReward = isMovieReward,
                    billingCoin = billingCoin
                )
            )
        )
    }

    private fun showMovieReward(activity: Activity, chapterId: Int) {
        // Set before the ad loads so that saveState can persist it and onCreate can resume it if
        // the process dies mid-ad.
        movieRewardChapterId = chapterId

        job = viewModelScope.launch {
            eventData.value = SpecialEvent(ViewerEvent.Show)

            movieRewardClient.load(activity, "YOUR_AD_UNIT_ID")
                .catch { exception ->
                    if (exception is MovieRewardException) {
                        eventData.value = SpecialEvent(ViewerEvent.Hide)
                        eventData.value = SpecialEvent(ViewerEvent.ErrorMessage(R.string.error_movie_reward_show))
                    }
                }
                .collect { event ->
                    when (event) {
                        // The overlay shown at launch is hidden once the ad itself appears.
                        MovieRewardEvent.ON_SHOW -> {
                            eventData.value = SpecialEvent(ViewerEvent.Hide)
                        }
                        // The reward check runs only after a rewarded close; other ad events are
                        // ignored.
                        MovieRewardEvent.ON_AD_CLOSE_WITH_REWARD -> {
                            loadViewer(chapterId)
                        }
                        else -> {}
                    }
                }
        }
    }

    private fun showRewardAd(reward: MovieReward, activity: Activity) {
        // Nothing loads when the reward is unavailable.
        if (reward.isAvailable()) {
            viewModelScope.launch {
                movieRewardClient.load(activity, "YOUR_AD_UNIT_ID")
            }
        }
    }

    private fun showCoinConsume(chapter: Chapter, movieReward: MovieReward?, billingItem: BillingItem?) {
        eventData.value = SpecialEvent(
            ViewerEvent.ShowCoinConsume(
                CoinConsumeConfirmRequest.Novel(
                    chapter = chapter,
                    timeSale = billingItem,
                    movieReward = movieReward
                )
            )
        )
    }

    private fun reloadAfterClose() {
        request?.let {
            closeViewer(ViewerCloseRequest(it.id, true)) {
                eventData.value = SpecialEvent(ViewerEvent.Reload)
            }
        }
    }

    /**
     * Branches are checked in order, so FREE wins even for an AD chapter. Worked example: a
     * non-free, non-AD, locked chapter opens with movie reward and billingCoin both true. A
     * chapter matching none of these gets the coin dialog with the current page's reward and
     * time-sale data, either of which may be null.
     */
    private fun openChapter(chapter: Chapter) {
        when {
            chapter.accessType == ChapterAccessType.FREE ->
                navigateToViewer(chapterId = chapter.id, isMovieReward = false, billingCoin = false)
            chapter.consumeType == Chapter.AccessLevel.AD ->
                navigateToViewer(chapterId = chapter.id, isMovieReward = true, billingCoin = false)
            chapter.isLocked ->
                navigateToViewer(chapterId = chapter.id, isMovieReward = true, billingCoin = true)
            else ->
                showCoinConsume(
                    chapter = chapter,
                    movieReward = pageData.value?.dataOrNull()?.movieReward,
                    billingItem = pageData.value?.dataOrNull()?.billingItem
                )
        }
    }

    /**
     * Both entry points close the current chapter with true as the second argument, then emit
     * Reload.
     */
    fun reloadFromError() = reloadAfterClose()
    fun retryClose() = reloadAfterClose()
    fun openFreeChapter(chapterId: Int) = navigateToViewer(chapterId, false, true)
    fun openChapterById(chapterId: Int) = navigateToViewer(chapterId, false, false)

    fun showTitleDetail() {
        val titleId = pageData.value?.dataOrNull()?.titleIndex?.id
        val titleName = pageData.value?.dataOrNull()?.titleIndex?.title
        // Title id and name may be null when no page data has loaded.
        TitleNavigator.show(titleId, titleName) { id, name ->
            eventData.value = SpecialEvent(ViewerEvent.ShowTitleInfo(id, name))
        }
    }

    fun shareTwitter() {
        // Falls back to an empty string when the page or its SNS text is missing, as the other
        // share actions do.
        eventData.value = SpecialEvent(ViewerEvent.ShareTwitter(pageData.value?.dataOrNull()?.sns?.text ?: ""))
    }

    /**
     * Pops the action left queued behind a review prompt, such as opening the next chapter.
     */
    fun onRewardClosed() = invokePendingAction()

    fun cancelMovieReward() {
        job?.cancel()
    }

    fun startMovieReward(chapterId: Int, activity: Activity) = showMovieReward(activity, chapterId)

    fun openPreviousChapter() {
        // A missing previous chapter makes this a no-op.
        pageData.value?.dataOrNull()?.previousChapter?.let { closeAndOpen(it) }
    }

    fun shareFacebook() {
        eventData.value = SpecialEvent(ViewerEvent.ShareFacebook(pageData.value?.dataOrNull()?.sns?.text ?: ""))
    }

    fun shareLine() {
        eventData.value = SpecialEvent(ViewerEvent.ShareLine(pageData.value?.dataOrNull()?.sns?.text ?: ""))
    }

    fun openNextChapter() {
        pageData.value?.dataOrNull()?.nextChapter?.let { closeAndOpen(it) }
    }

    fun reloadRequest() {
        request?.let { loadRequest(it) }
    }

    fun saveState(outState: Bundle) {
        // The request may be null here if none was set yet.
        outState.putParcelable(KEY_REQUEST, request)
        outState.putInt(KEY_MOVIE_REWARD_CHAPTER_ID, movieRewardChapterId)
    }

    fun showRewardFor(activity: Activity) {
        pageData.value?.dataOrNull()?.movieReward?.let { showRewardAd(it, activity) }
    }

    fun shareOther() {
        eventData.value = SpecialEvent(ViewerEvent.ShareOther(pageData.value?.dataOrNull()?.sns?.text ?: ""))
    }

    /**
     * Must run before onCreate so that a pending reward resumes with the restored chapter id
     * instead of zero.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // The safe cast leaves request null if the stored parcelable has another type.
            request = it.getParcelable<Parcelable>(KEY_REQUEST) as? NovelChapterViewerRequest
            movieRewardChapterId = it.getInt(KEY_MOVIE_REWARD_CHAPTER_ID)
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        // Both usage counters are saved on every creation of the observing lifecycle.
        saveViewerViewingDaysUseCase.execute()
        saveViewerViewsUseCase.execute()

        // Resumes a reward that was earned while the screen was gone, using the chapter id saved
        // by showMovieReward.
        if (movieRewardClient.isRewardPending()) {
            loadViewer(movieRewardChapterId)
        }
    }

    fun loadPageForVote() {
        // Votes for the current chapter of the loaded page
        viewModelScope.launch {
            // Returns without voting while no page, or no current chapter, is loaded.
            val currentChapter = pageData.value?.dataOrNull()?.currentChapter ?: return@launch
            currentChapter.let { voteUseCase.vote(it.id) }
        }
    }

    fun setRequest(request: NovelChapterViewerRequest) {
        // Stored first so that later reloads and closes use this request.
        this.request = request
        loadRequest(request)
    }

    companion object {
        private const val KEY_REQUEST = "request"
        private const val KEY_MOVIE_REWARD_CHAPTER_ID = "movie_reward_chapter_id"
    }
}
