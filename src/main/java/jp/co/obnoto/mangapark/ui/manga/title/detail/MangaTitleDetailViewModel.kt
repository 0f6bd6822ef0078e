/*
 * Backs the manga title detail screen. It loads a title's detail through a use case into a
 * LiveData of ApiResult, exposes a loading status, and sends one-shot screen actions as
 * SpecialEvent-wrapped TitleListState values. User actions such as sorting, bookmarking, sharing
 * and chapter taps read the last Success result, sometimes replace it with an updated copy, record
 * tracking events and post navigation or dialog events. A chapter tap goes by access type, either
 * straight to a viewer request or to a reward dialog. The rewarded-video path loads an ad and, on
 * a rewarded close, asks the reward use case before opening the chapter; its pending chapter id is
 * kept across recreation through saveState and restoreState.
 */
package jp.co.obnoto.mangapark.ui.manga.title.detail

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import bookmark.AddBookmarkUseCase
import bookmark.DeleteBookmarkUseCase
import moviereward.MaxAdLoadFailedException
import domain.AccessType
import domain.SortType
import domain.Tag
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.model.Volume
import jp.co.obnoto.mangapark.model.request.MangaChapterViewerRequest
import jp.co.obnoto.mangapark.model.request.MangaTitleDetailRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import logging.Logger
import moviereward.MovieRewardClient
import moviereward.MovieRewardEvent
import jp.co.obnoto.mangapark.core.common.ApiResult
import reward.GetRewardUseCase
import jp.co.obnoto.mangapark.data.model.SearchCategory
import sortorder.SortOrderChange
import titledetail.TitleDetailData
import tracking.AnalyticsEvent
import tracking.TrackEvent
import tracking.Tracker
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import usecase.GetMangaTitleDetailUseCase
import sortorder.InsertOrUpdateSortOrderUseCase
import jp.co.obnoto.mangapark.util.safeLet

/**
 * As a DefaultLifecycleObserver, it loads detail in onStart and runs the shelf check in onResume
 * of whatever owner it is added to. All use case calls run in viewModelScope coroutines, so
 * unfinished calls are cancelled when the ViewModel is cleared.
 */
class MangaTitleDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val getMangaTitleDetailUseCase: GetMangaTitleDetailUseCase,
    private val addBookmarkUseCase: AddBookmarkUseCase,
    private val deleteBookmarkUseCase: DeleteBookmarkUseCase,
    private val insertOrUpdateSortOrderUseCase: InsertOrUpdateSortOrderUseCase,
    private val tracker2: Tracker,
    private val getRewardUseCase: GetRewardUseCase,
    private val movieRewardClient: MovieRewardClient
) : ViewModel(), DefaultLifecycleObserver {

    /**
     * Latest detail result. Most handlers act only when this is a Success and otherwise do
     * nothing. A failed bookmark change replaces it with that Failure.
     */
    private val detailState = MutableLiveData<ApiResult<TitleDetailData>>()
    val detailStateLiveData: LiveData<ApiResult<TitleDetailData>> = detailState

    /**
     * Set directly around each request: Idle or Loading before the call, Loaded after it.
     */
    private val loadingState = MediatorLiveData<LoadStatus>()
    val loadingStateLiveData: LiveData<LoadStatus> = loadingState

    /**
     * One-shot screen actions. Some are set with value, which must run on the main thread, and
     * others with postValue. With postValue, several posts made before delivery reach observers as
     * only the last one.
     */
    private val events = MutableLiveData<SpecialEvent<TitleListState>>()
    val eventsLiveData: LiveData<SpecialEvent<TitleListState>> = events

    /**
     * Read from the SavedStateHandle key "request". When it is missing, titleId falls back to 0
     * and onStart loads nothing.
     */
    private val request: MangaTitleDetailRequest? = savedStateHandle["request"]
    private val titleId: Int = request?.titleId ?: 0
    /**
     * Becomes true only inside the shelf button lambda. Once it is true, loadTitleDetail skips the
     * shelf and chapter picker steps.
     */
    private var rewardRequested = false
    /**
     * Chapter waiting for a video reward; 0 means none. It goes back to 0 only after an unlock
     * opens the viewer.
     */
    private var movieRewardChapterId: Int = 0
    /**
     * The running ad-load collection. A new load replaces this reference without cancelling the
     * previous job.
     */
    private var rewardJob: Job? = null

    private fun trackBookmark(titleId: Int, bookmarked: Boolean) {
        tracker2.track(
            TrackEvent.BookmarkToggled(
                titleId = titleId,
                screenName = "manga_title_detail",
                bookmarked = bookmarked
            )
        )
    }

    private fun trackTitleClosed() {
        tracker2.track(
            TrackEvent.TitleClosed(
                titleId = titleId
            )
        )
    }

    /**
     * Stores the chapter id before loading, so saveState can keep it if the screen is recreated
     * while the ad is up. The catch block only sends events for MaxAdLoadFailedException; any
     * other upstream exception also ends the flow here, with no event.
     */
    private fun loadMovieRewardAd(activity: Activity, chapterId: Int) {
        movieRewardChapterId = chapterId
        rewardJob = viewModelScope.launch {
            events.value = SpecialEvent(TitleListState.ShowLoading)
            movieRewardClient
                .load(activity, MOVIE_REWARD_AD_UNIT_ID)
                .catch { cause ->
                    if (cause is MaxAdLoadFailedException) {
                        // The spinner is hidden before the toast, so the error is not left behind
                        // a loading overlay.
                        Logger.log("MaxAdLoadFailedException")
                        events.value = SpecialEvent(TitleListState.HideLoading)
                        events.value = SpecialEvent(TitleListState.ShowToast(R.string.error_invalid_reward))
                    }
                }
                .collect { event ->
                    when (event) {
                        // The ad is on screen now, so the loading shown at the start of the load
                        // is hidden.
                        MovieRewardEvent.ON_SHOW -> {
                            Logger.log("ON_SHOW")
                            events.value = SpecialEvent(TitleListState.HideLoading)
                        }
                        // Uses the chapterId parameter captured by this coroutine, not the field,
                        // which restoreState may have changed.
                        MovieRewardEvent.ON_AD_CLOSE_WITH_REWARD -> {
                            Logger.log("ON_AD_CLOSE_WITH_REWARD")
                            unlockChapterWithReward(chapterId)
                        }
                        else -> Unit
                    }
                }
        }
    }

    /**
     * Pass the saved Bundle from the host. A null Bundle resets the pending chapter to 0.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        restoreMovieRewardChapterId(savedInstanceState)
    }

    fun saveState(outState: Bundle) {
        saveMovieRewardChapterId(outState)
    }

    private fun restoreMovieRewardChapterId(savedInstanceState: Bundle?) {
        // Example: saved 42 with a pending reward in the client calls unlockChapterWithReward(42).
        // Saved 0, or no pending reward, does nothing.
        movieRewardChapterId = savedInstanceState?.getInt(KEY_MOVIE_REWARD_CHAPTER_ID) ?: 0
        if (movieRewardChapterId > 0 && movieRewardClient.isRewardPending()) {
            unlockChapterWithReward(movieRewardChapterId)
        }
    }

    /**
     * Writes the current value, which is 0 when no reward is pending, so restore sees "none".
     */
    private fun saveMovieRewardChapterId(outState: Bundle) {
        outState.putInt(KEY_MOVIE_REWARD_CHAPTER_ID, movieRewardChapterId)
    }

    /**
     * Stops collecting ad events, so a later ON_AD_CLOSE_WITH_REWARD from that load is no longer
     * handled.
     */
    fun onDialogClosed() {
        rewardJob?.cancel()
    }

    /**
     * Runs without waiting for the result. Callers have already put the re-sorted data into
     * detailState.
     */
    private fun updateSortOrder(sortOrderChange: SortOrderChange) {
        viewModelScope.launch {
            insertOrUpdateSortOrderUseCase.execute(sortOrderChange)
        }
    }

    private fun postChapterIndexEvent(index: Int) {
        events.value = SpecialEvent(TitleListState.ChapterIndexSelected(index))
    }

    /**
     * Uses value, not postValue, so it must be called on the main thread, as handleChapterTap
     * does.
     */
    private fun postRewardDialog(
        chapter: Chapter,
        movieReward: MovieReward?,
        billingItem: BillingItem?,
        titleId: Int,
        rewardAvailable: Boolean,
        titleName: String
    ) {
        events.value =
            SpecialEvent(
                TitleListState.RewardDialog(
                    chapter = chapter,
                    movieReward = movieReward,
                    billingItem = billingItem,
                    titleId = titleId,
                    rewardAvailable = rewardAvailable,
                    titleName = titleName
                )
            )
    }

    /**
     * Runs on every resume of the observed owner, not only the first one.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        showAddToShelfDialog()
    }

    /**
     * Reloads on every start. The request's chapterId is passed along, and showChapterPickerForId
     * clears it after use, so later starts reload without reopening that chapter.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        request?.let {
            loadTitleDetail(it.titleId, it.chapterId)
        }
    }

    /**
     * name stays null until a Success is stored. The lambda logs AddToShelf with the id and name
     * it receives and sets rewardRequested.
     */
    private fun showAddToShelfDialog() {
        val id = titleId
        val name = (detailState.value as? ApiResult.Success)?.data?.title?.name
        val onClickPrimaryButton = { trackedTitleId: Int, titleName: String ->
            tracker2.logEvent(
                AnalyticsEvent.AddToShelf(
                    titleId = trackedTitleId,
                    titleName = titleName
                )
            )
            rewardRequested = true
        }

        safeLet(
            id,
            name,
            onClickPrimaryButton
        )
    }

    /**
     * The id itself is passed to postChapterIndexEvent, and the matching chapter found in
     * chapterGroups is then handled as a tap.
     */
    private fun showChapterPickerForId(id: Int?) {
        safeLet(
            id,
            (detailState.value as? ApiResult.Success)?.data?.title?.chapterGroups
        ) { chapterId, chapterGroups ->
            postChapterIndexEvent(chapterId)
            chapterGroups.findChapter(chapterId)?.let { chapter ->
                handleChapterTap(chapter)
            }
            // Clearing the field makes the requested chapter open once per request, not on each
            // reload.
            request?.chapterId = null
        }
    }

    /**
     * Scrolls to lastReadIndex only when a Success holds one. The page-load event is tracked
     * either way, with an empty name when no title is loaded.
     */
    fun onPageLoaded() {
        detailState.value?.let { detailState ->
            (detailState as? ApiResult.Success)?.data?.title?.lastReadIndex?.also {
                postChapterIndexEvent(
                    it
                )
            }
        }
        val titleName = (detailState.value as? ApiResult.Success)?.data?.title?.name ?: ""
        tracker2.track(
            TrackEvent.PageLoaded(
                titleId = titleId,
                titleName = titleName
            )
        )
    }

    /**
     * Returns early when the order is already ascending, which avoids a needless write. With no
     * Success stored, nothing changes and nothing is saved.
     */
    fun sortAscending() {
        if ((detailState.value as? ApiResult.Success)?.data?.sortType == SortType.ASC) return
        (detailState.value as? ApiResult.Success)?.let {
            detailState.value = ApiResult.ApiResultSuccess(it.data.withSortOrder(SortType.ASC))
            updateSortOrder(
                SortOrderChange(
                    titleId = titleId,
                    sortType = SortType.ASC
                )
            )
        }
    }

    /**
     * Mirrors sortAscending for DESC.
     */
    fun sortDescending() {
        if ((detailState.value as? ApiResult.Success)?.data?.sortType == SortType.DESC) return
        (detailState.value as? ApiResult.Success)?.let {
            detailState.value = ApiResult.ApiResultSuccess(it.data.withSortOrder(SortType.DESC))
            updateSortOrder(
                SortOrderChange(
                    titleId = titleId,
                    sortType = SortType.DESC
                )
            )
        }
    }

    /**
     * The click is tracked before the event is queued with postValue.
     */
    fun onEventClicked(event: Event) {
        tracker2.track(
            TrackEvent.EventClicked(
                titleId = titleId,
                eventId = event.id
            )
        )
        events.postValue(SpecialEvent(TitleListState.EventClicked(event)))
    }

    /**
     * The current isBookmarked flag decides the call: true removes the bookmark, false adds it.
     */
    fun toggleBookmark() {
        safeLet(
            titleId,
            (detailState.value as? ApiResult.Success)?.data?.title?.isBookmarked,
            { id, bookmarked ->
                if (bookmarked) {
                    removeBookmark(id)
                } else {
                    addBookmark(id)
                }
            }
        )
    }

    /**
     * On success, the bookmarked copy and the toast are applied only if detailState still holds a
     * Success; tracking runs in any case. Both branches end by setting Loaded.
     */
    private fun addBookmark(id: Int) {
        loadingState.value = LoadStatus.Idle
        viewModelScope.launch {
            when (val result = addBookmarkUseCase.execute(id)) {
                is ApiResult.Success -> {
                    detailState.value
                        ?.let { it as? ApiResult.Success }
                        ?.let {
                            detailState.value = ApiResult.ApiResultSuccess(it.data.withBookmarked(true))
                            events.postValue(SpecialEvent(TitleListState.ShowToast(R.string.bookmark_added)))
                        }

                    trackBookmark(id, true)
                }
                is ApiResult.Failure -> {
                    // The Failure replaces the shown detail result, so observers of
                    // detailStateLiveData get the error.
                    detailState.value = result

                    events.postValue(SpecialEvent(TitleListState.ShowToast(R.string.bookmark_add_failed)))
                }
            }

            loadingState.value = LoadStatus.Loaded
        }
    }

    /**
     * Mirrors addBookmark with false and the remove messages.
     */
    private fun removeBookmark(id: Int) {
        viewModelScope.launch {
            when (val result = deleteBookmarkUseCase.execute(id)) {
                is ApiResult.Success -> {
                    detailState.value
                        ?.let { it as? ApiResult.Success }
                        ?.let {
                            detailState.value = ApiResult.ApiResultSuccess(it.data.withBookmarked(false))
                            events.postValue(SpecialEvent(TitleListState.ShowToast(R.string.bookmark_removed)))
                        }

                    trackBookmark(id, false)
                }
                is ApiResult.Failure -> {
                    detailState.value = result

                    events.postValue(SpecialEvent(TitleListState.ShowToast(R.string.bookmark_remove_failed)))
                }
            }

            loadingState.value = LoadStatus.Loaded
        }
    }

    /**
     * Same tracking and Close event as onNavigateBack.
     */
    fun onCloseClicked() {
        trackTitleClosed()
        events.postValue(SpecialEvent(TitleListState.Close))
    }

    fun onNavigateBack() {
        trackTitleClosed()
        events.postValue(SpecialEvent(TitleListState.Close))
    }

    /**
     * Posts a share event only when the title has sns data, but tracks the share either way.
     */
    fun onShareClicked() {
        detailState.value
            ?.let { it as? ApiResult.Success }
            ?.let { detailResult ->
                detailResult.data.title?.sns?.also { sns ->
                    events.postValue(SpecialEvent(TitleListState.ShareSns(sns)))
                }
            }
        tracker2.track(
            TrackEvent.TitleShared(
                titleId = titleId,
                screenName = "manga_title_detail"
            )
        )
    }

    /**
     * The event is set with value and the selection is tracked with an empty name when no title is
     * loaded.
     */
    fun onVolumeSelected(volume: Volume) {
        events.value = SpecialEvent(TitleListState.VolumeSelected(volume.id))
        val titleName = (detailState.value as? ApiResult.Success)?.data?.title?.name ?: ""
        tracker2.track(
            TrackEvent.VolumeSelected(
                titleId = titleId,
                volumeId = volume.id,
                titleName = titleName
            )
        )
    }

    /**
     * Posts nothing unless a Success with a title is stored.
     */
    fun onReviewClicked() {
        detailState.value?.let { detailState ->
            (detailState as? ApiResult.Success)?.data?.title?.let {
                events.postValue(
                    SpecialEvent(
                        TitleListState.OpenReview(
                            id = titleId,
                            reviewUrl = it.reviewUrl
                        )
                    )
                )
            }
        }
    }

    fun trackRatingOpened() {
        tracker2.track(TrackEvent.RatingOpened(titleId = titleId))
    }

    /**
     * Tracks with the title id only; the chapter is passed on to the event.
     */
    fun onEpisodeSelected(chapter: Int) {
        tracker2.track(TrackEvent.EpisodeSelected(titleId = titleId))
        events.postValue(SpecialEvent(TitleListState.EpisodeSelected(chapter)))
    }

    fun onAdTargetSelected(target: SearchCategory) {
        events.postValue(SpecialEvent(TitleListState.AdTarget(target)))
    }

    /**
     * Shows the ad only when the loaded movieReward reports isAvailable. Otherwise the call is
     * ignored.
     */
    fun showMovieRewardAd(activity: Activity) {
        detailState.value?.let { detailState ->
            (detailState as? ApiResult.Success)?.data?.movieReward?.takeIf {
                it.isAvailable
            }
                ?.also {
                    viewModelScope.launch {
                        movieRewardClient.show(activity, MOVIE_REWARD_AD_UNIT_ID)
                    }
                }
        }
    }

    /**
     * reload = true shows Loading during the fetch; the default shows Idle.
     */
    fun loadTitle(reload: Boolean = false) {
        loadTitleDetail(titleId, reload = reload)
    }

    /**
     * Order matters here: loading status first, then the fetch, then Loaded, then the follow-ups.
     * The follow-ups read the new detailState, so they must run after it is set.
     */
    private fun loadTitleDetail(id: Int, chapterId: Int? = null, reload: Boolean = false) {
        viewModelScope.launch {
            loadingState.value = if (reload) LoadStatus.Loading else LoadStatus.Idle

            detailState.value = getMangaTitleDetailUseCase.execute(id)

            loadingState.value = LoadStatus.Loaded

            // Shelf and chapter steps run only on success and only while the shelf button has not
            // been pressed.
            if (detailState.value is ApiResult.Success && !rewardRequested) {
                showAddToShelfDialog()
                showChapterPickerForId(chapterId)
            }

            // Compared with true because the safe-call chain gives null when the result is not a
            // Success.
            if ((detailState.value as? ApiResult.Success)?.data?.isRewardAvailable() == true) {
                events.value = SpecialEvent(TitleListState.ShowRewardRequested)
            }
        }
    }

    fun onTagSelected(tag: Tag) {
        events.postValue(SpecialEvent(TitleListState.TagSelected(tag)))
    }

    /**
     * isCurrentChapter is false when no current chapter is known, and true only when the ids
     * match.
     */
    fun onChapterClicked(chapter: Chapter) {
        val current = (detailState.value as? ApiResult.Success)?.data?.currentChapter
        tracker2.track(
            TrackEvent.ChapterTapped(
                titleId = titleId,
                sourceChapterId = chapter.id,
                isCurrentChapter = current?.let { it.id == chapter.id } ?: false
            )
        )
        handleChapterTap(chapter)
    }

    fun onChapterRead(chapter: Chapter) {
        tracker2.track(
            TrackEvent.ChapterRead(
                titleId = titleId,
                sourceChapterId = chapter.id,
                chapterIndex = chapter.index,
                volumeId = chapter.volumeId,
                isRead = chapter.isRead
            )
        )
        handleChapterTap(chapter)
    }

    /**
     * FREE opens with default flags, YOMIKAESHI with isFree, PURCHASED with isFree and
     * isPurchased. The rental, sakiyomi, premium and coin types show the reward dialog from the
     * loaded data, and any other type does nothing.
     */
    private fun handleChapterTap(chapter: Chapter) {
        when (chapter.accessType) {
            AccessType.FREE -> {
                openChapterViewer(chapter.id)
            }
            AccessType.YOMIKAESHI -> {
                openChapterViewer(chapter.id, isFree = true)
            }
            AccessType.PURCHASED -> {
                openChapterViewer(chapter.id, isFree = true, isPurchased = true)
            }
            AccessType.RENTAL, AccessType.SAKIYOMI, AccessType.MORE_SAKIYOMI -> {
                detailState.value?.let { detailState ->
                    (detailState as? ApiResult.Success)?.data?.let {
                        postRewardDialog(
                            chapter,
                            it.movieReward,
                            it.billingItem,
                            titleId,
                            it.title.isRewardEnabled,
                            it.title.name
                        )
                    }
                }
            }
            AccessType.PREMIUM, AccessType.RENTAL_PURCHASE, AccessType.RENTAL_EVENT_COIN, AccessType.RENTAL_PAID_COIN -> {
                detailState.value
                    ?.let { it as? ApiResult.Success }
                    ?.data
                    ?.let {
                        postRewardDialog(
                            chapter,
                            it.movieReward,
                            it.billingItem,
                            titleId,
                            it.title.isRewardEnabled,
                            it.title.name
                        )
                    }
            }
            else -> Unit
        }
    }

    /**
     * Starts the ad load for this chapter. The unlock happens later, when the flow reports a
     * rewarded close.
     */
    fun startMovieReward(activity: Activity, chapterId: Int) {
        loadMovieRewardAd(activity, chapterId)
    }

    fun openChapter(chapterId: Int) {
        openChapterViewer(chapterId)
    }

    /**
     * Success with isRewardRequired shows a toast and keeps movieRewardChapterId, so a restore can
     * try again. Otherwise the chapter opens and the id is cleared. On Failure, the error gets a
     * retry callback that calls this method again with the same chapterId.
     */
    private fun unlockChapterWithReward(chapterId: Int) {
        viewModelScope.launch {
            loadingState.value = LoadStatus.Idle
            when (val result = getRewardUseCase.execute()) {
                is ApiResult.Success -> {
                    if (result.data.isRewardRequired()) {
                        events.postValue(SpecialEvent(TitleListState.ShowToast(R.string.error_missing_reward)))
                    } else {
                        openChapterViewer(chapterId, isFree = false)
                        movieRewardChapterId = 0
                    }
                }
                is ApiResult.Failure -> {
                    val error = result.error
                    error.setRetry { unlockChapterWithReward(chapterId) }
                    events.postValue(
                        SpecialEvent(
                            TitleListState.ShowError(error)
                        )
                    )
                }
            }
            loadingState.value = LoadStatus.Loaded
        }
    }

    /**
     * Both flags default to false, so the plain call gives a request with isFree and isPurchased
     * false.
     */
    private fun openChapterViewer(
        chapterId: Int,
        isFree: Boolean = false,
        isPurchased: Boolean = false
    ) {
        val request = MangaChapterViewerRequest(
            chapterId = chapterId,
            isFree = isFree,
            isPurchased = isPurchased
        )
        events.postValue(SpecialEvent(TitleListState.OpenChapterViewer(request)))
    }

    companion object {
        /**
         * Bundle key shared by saveMovieRewardChapterId and restoreMovieRewardChapterId.
         */
        private const val KEY_MOVIE_REWARD_CHAPTER_ID = "movie_reward_chapter_id"
        private const val MOVIE_REWARD_AD_UNIT_ID = "YOUR_AD_UNIT_ID"
    }
}
