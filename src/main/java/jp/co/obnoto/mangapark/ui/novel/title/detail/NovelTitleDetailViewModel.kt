/*
 * Drives the novel title detail screen: it loads the detail for the `titleId` read from the
 * SavedStateHandle into a StateFlow of NovelTitleDetailUiState, and sends one-shot requests to the
 * view as SpecialEvent-wrapped DetailEvent values over LiveData. Public handlers turn user actions
 * into tracking calls, state updates or events, and chapter taps are routed by access type either
 * to the viewer or to a chapter-access event. For rewarded video, showRewardAd stores the chapter
 * id, collects ad events, and on a rewarded close has openChapter check the reward before opening
 * the viewer and clearing that id. Bookmark and sort-order changes call use cases and patch the
 * loaded detail in place instead of reloading it.
 */
package jp.co.obnoto.mangapark.ui.novel.title.detail

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import moviereward.MaxAdLoadFailedException
import logging.Logger as AdLogger
import sortorder.SortOrderChange
import bookmark.AddBookmarkUseCase
import bookmark.DeleteBookmarkUseCase
import moviereward.MovieRewardClient
import moviereward.MovieRewardEvent
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.model.request.NovelChapterViewerRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.SearchTrackEvent
import tracking.Tracker
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import sortorder.InsertOrUpdateSortOrderUseCase
import domain.AccessType
import domain.SortType
import domain.Tag as TagItem
import reward.GetRewardUseCase
import noveldetail.GetNovelTitleDetailUseCase
import jp.co.obnoto.mangapark.data.model.SearchCategory
import uistate.NovelTitleDetailUiState
import jp.co.obnoto.mangapark.core.common.ApiResult

/**
 * Requires an Int under "titleId" in the SavedStateHandle; the ViewModel cannot be built without
 * it.
 */
class NovelTitleDetailViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val getNovelTitleDetailUseCase: GetNovelTitleDetailUseCase,
    private val addBookmarkUseCase: AddBookmarkUseCase,
    private val deleteBookmarkUseCase: DeleteBookmarkUseCase,
    private val insertOrUpdateSortOrderUseCase: InsertOrUpdateSortOrderUseCase,
    private val tracker2: Tracker,
    private val getRewardUseCase: GetRewardUseCase,
    private val movieRewardClient: MovieRewardClient,
) : ViewModel() {

    companion object {
        private const val KEY_MOVIE_REWARD_CHAPTER_ID = "movie_reward_chapter_id"
    }

    /**
     * Every change goes through update with copy, so coroutines finishing in any order each start
     * from the latest state.
     */
    private val mutableState = MutableStateFlow(NovelTitleDetailUiState())
    val state = mutableState.asStateFlow()

    /**
     * Navigation, messages and loading-indicator requests go here rather than into the state.
     */
    private val mutableEvents = MutableLiveData<SpecialEvent<DetailEvent>>()
    val events: LiveData<SpecialEvent<DetailEvent>> = mutableEvents

    /**
     * Read once at construction; requireNotNull throws IllegalArgumentException if the argument is
     * absent.
     */
    private val titleId = requireNotNull(savedStateHandle.get<Int>("titleId"))

    /**
     * Kept so cancelRewardAd can stop the ad collection; each showRewardAd call replaces it.
     */
    private var rewardAdJob: Job? = null

    /**
     * Only refreshDetail's success path checks this flag; onViewResumed logs without looking at
     * it.
     */
    private var isTracked = false

    init {
        // Keeps the chapter that is waiting for a movie reward across process death
        val chapterId = savedStateHandle.get<Int>(KEY_MOVIE_REWARD_CHAPTER_ID) ?: 0
        // Writes the restored id back, or 0 when nothing was stored.
        setMovieRewardChapterId(chapterId)
    }

    /**
     * Only pull-to-refresh passes true and shows Loading; retry and onRefreshDetail start from
     * Idle. Both outcomes end in Loaded, carrying either the detail or the error.
     */
    private fun refreshDetail(showLoadingIndicator: Boolean) {
        val status = if (showLoadingIndicator) LoadStatus.Loading else LoadStatus.Idle
        mutableState.update { it.copy(loadStatus = status) }
        viewModelScope.launch {
            val apiResult = getNovelTitleDetailUseCase(titleId)
            when (apiResult) {
                is ApiResult.Success -> {
                    mutableState.update {
                        it.copy(loadStatus = LoadStatus.Loaded, detail = apiResult.value)
                    }
                    // For example, the first onRefreshDetail success logs TitleView, while a
                    // pull-to-refresh success never logs here.
                    if (!showLoadingIndicator && !isTracked) {
                        trackTitleView()
                    }
                }

                is ApiResult.Failure -> {
                    // The previous detail is kept and only the error is set; onRetry clears it
                    // before refetching.
                    mutableState.update {
                        it.copy(loadStatus = LoadStatus.Loaded, error = apiResult.error)
                    }
                }
            }
        }
    }

    /**
     * FREE opens the viewer with neither flag, YOMIKAESHI sets isYomikaeshi, and PURCHASED sets
     * both; the rental, sakiyomi and premium types go to the chapter-access event instead.
     */
    private fun handleChapterAccess(chapter: Chapter) {
        when (chapter.accessType) {
            AccessType.FREE -> postViewerRequest(chapter.id, isYomikaeshi = false, isPurchased = false)

            AccessType.YOMIKAESHI -> postViewerRequest(chapter.id, isYomikaeshi = true, isPurchased = false)

            AccessType.PURCHASED -> postViewerRequest(chapter.id, isYomikaeshi = true, isPurchased = true)

            AccessType.RENTAL, AccessType.RENTAL_EVENT_COIN, AccessType.RENTAL_PAID_COIN,
            AccessType.RENTAL_PURCHASE, AccessType.SAKIYOMI, AccessType.PREMIUM,
            -> {
                // The access event needs the movie reward and unlock info from the loaded detail,
                // so the tap is dropped until the detail has loaded.
                val detail = state.value.detail ?: return
                mutableEvents.postValue(
                    SpecialEvent(
                        DetailEvent.OpenChapterAccess(
                            chapter = chapter,
                            movieReward = detail.movieReward,
                            unlockInfo = detail.unlockInfo,
                            titleId = titleId,
                            isCompleted = detail.title.isCompleted,
                        )
                    )
                )
            }

            else -> {}
        }
    }

    private fun postViewerRequest(chapterId: Int, isYomikaeshi: Boolean, isPurchased: Boolean) {
        val request =
            NovelChapterViewerRequest(
                chapterId = chapterId,
                isYomikaeshi = isYomikaeshi,
                isPurchased = isPurchased,
            )
        mutableEvents.postValue(SpecialEvent(DetailEvent.OpenViewer(request)))
    }

    /**
     * Reached after a rewarded ad closes; the reward is checked through getRewardUseCase before
     * the chapter opens.
     */
    private fun openChapter(chapterId: Int) {
        viewModelScope.launch {
            mutableState.update { it.copy(loadStatus = LoadStatus.Idle) }

            when (val result = getRewardUseCase.execute()) {
                is ApiResult.Success -> {
                    val reward = result.value
                    // When the reward is still required, the stored chapter id is left as it is
                    // and only a message is shown.
                    if (reward.isRewardRequired()) {
                        mutableEvents.postValue(SpecialEvent(DetailEvent.ShowMessage(2132017414)))
                    } else {
                        val request = NovelChapterViewerRequest(
                            chapterId = chapterId,
                            isYomikaeshi = false,
                            isPurchased = false,
                        )
                        // Assigns the value directly; viewModelScope runs on the main dispatcher,
                        // which this assignment needs.
                        mutableEvents.value = SpecialEvent(DetailEvent.OpenViewer(request))
                        // Clears the stored id once the viewer is requested, so a restored state
                        // no longer points at this chapter.
                        setMovieRewardChapterId(0)
                    }
                }
                is ApiResult.Failure -> {
                    val error = result.error
                    // The retry reruns openChapter for the same chapter; the view receives the
                    // error through ShowApiError.
                    error.retryWith { openChapter(chapterId) }
                    mutableEvents.postValue(SpecialEvent(DetailEvent.ShowApiError(error)))
                }
            }

            // Runs after either branch, so Loaded is restored whatever the outcome.
            mutableState.update { it.copy(loadStatus = LoadStatus.Loaded) }
        }
    }

    private fun showRewardAd(activity: Activity, chapterId: Int) {
        // Stored before the ad loads, so the chapter survives process death while the ad is open.
        setMovieRewardChapterId(chapterId)

        rewardAdJob = viewModelScope.launch {
            // The loading indicator stays until ON_SHOW arrives or a MaxAdLoadFailedException
            // hides it.
            mutableEvents.value = SpecialEvent(DetailEvent.ShowLoading)
            movieRewardClient.load(activity, "YOUR_AD_UNIT_ID")
                .catch { throwable ->
                    when (throwable) {
                        is MaxAdLoadFailedException -> {
                            // Only this exception type produces a message; any other throwable is
                            // caught and the collection ends without further events.
                            AdLogger.log("MaxAdLoadFailedException")
                            mutableEvents.value = SpecialEvent(DetailEvent.HideLoading)
                            mutableEvents.value = SpecialEvent(DetailEvent.ShowMessage(R.string.err_failed_to_load_ad))
                        }

                        else -> {}
                    }
                }
                .collect { movieRewardEvent ->
                    when (movieRewardEvent) {
                        MovieRewardEvent.ON_SHOW -> {
                            AdLogger.log("ON_SHOW")
                            mutableEvents.value = SpecialEvent(DetailEvent.HideLoading)
                        }

                        MovieRewardEvent.ON_AD_CLOSE_WITH_REWARD -> {
                            AdLogger.log("ON_AD_CLOSE_WITH_REWARD")
                            // Earning the reward does not open the viewer directly; openChapter
                            // first checks the reward state.
                            openChapter(chapterId)
                        }

                        else -> {}
                    }
                }
        }
    }

    private fun saveSortOrder(data: SortOrderChange) {
        viewModelScope.launch {
            // The result of the write is not inspected.
            insertOrUpdateSortOrderUseCase.execute(data)
        }
    }

    private fun addBookmark() {
        // Adding sets Idle before the call; removeBookmark does not touch loadStatus first.
        mutableState.update { it.copy(loadStatus = LoadStatus.Idle) }
        viewModelScope.launch {
            when (val result = addBookmarkUseCase.execute(titleId)) {
                is ApiResult.Success -> {
                    val detail = state.value.detail ?: return@launch
                    mutableState.update {
                        // Patches the cached detail instead of refetching the title.
                        it.copy(loadStatus = LoadStatus.Loaded, detail = detail.withBookmarked(true))
                    }
                    mutableEvents.postValue(SpecialEvent(DetailEvent.ShowMessage(R.string.msg_success_add_bookmark)))
                }
                is ApiResult.Failure -> {
                    mutableState.update {
                        it.copy(loadStatus = LoadStatus.Loaded, error = result.error)
                    }
                    mutableEvents.postValue(SpecialEvent(DetailEvent.ShowMessage(R.string.msg_failed_add_bookmark)))
                }
            }
        }
    }

    private fun removeBookmark() {
        viewModelScope.launch {
            when (val result = deleteBookmarkUseCase.execute(titleId)) {
                is ApiResult.Success -> {
                    val detail = state.value.detail ?: return@launch
                    mutableState.update {
                        it.copy(loadStatus = LoadStatus.Loaded, detail = detail.withBookmarked(false))
                    }
                    mutableEvents.postValue(SpecialEvent(DetailEvent.ShowMessage(R.string.msg_success_delete_bookmark)))
                }
                is ApiResult.Failure -> {
                    mutableState.update {
                        it.copy(loadStatus = LoadStatus.Loaded, error = result.error)
                    }
                    mutableEvents.postValue(SpecialEvent(DetailEvent.ShowMessage(R.string.msg_failed_delete_bookmark)))
                }
            }
        }
    }

    private fun setMovieRewardChapterId(value: Int) {
        // Persisted in the SavedStateHandle; 0 means no chapter is waiting, matching the default
        // used in init.
        savedStateHandle[KEY_MOVIE_REWARD_CHAPTER_ID] = value
    }

    private fun trackTitleView() {
        // Returns without setting isTracked when the detail or its code has not loaded yet.
        val code = state.value.detail?.title?.code ?: return
        tracker2.log(AnalyticsEvent.TitleView(titleId, code))
        isTracked = true
    }

    /**
     * View resumed handlers
     */
    fun onViewResumed() {
        trackTitleView()
    }

    /**
     * Refresh handler
     */
    fun onPullToRefresh() {
        refreshDetail(true)
    }

    /**
     * Retry handler
     */
    fun onRetry() {
        // The error is cleared first so the UI leaves the error state while the refetch runs.
        mutableState.update { it.copy(error = null) }
        refreshDetail(false)
    }

    fun onReload() {
        tracker2.track(SearchTrackEvent.ShareTap(titleId))
        mutableEvents.postValue(SpecialEvent(DetailEvent.Reload))
    }

    /**
     * Refresh handler
     */
    fun onRefreshDetail() {
        refreshDetail(false)
    }

    /**
     * Button handlers
     */
    fun onBookmarkClick() {
        // Ignored until a detail is loaded; the current bookmark flag picks between delete and
        // add.
        val isBookmarked = state.value.detail?.title?.isBookmarked ?: return
        if (isBookmarked) {
            removeBookmark()
        } else {
            addBookmark()
        }
    }

    fun onShareClick() {
        val code = state.value.detail?.title?.code ?: return
        mutableEvents.postValue(SpecialEvent(DetailEvent.OpenShare(titleId, code)))
    }

    fun onChapterClick(chapter: Chapter) {
        // Null when there is no current chapter; the == true below turns that null into false.
        val isCurrentChapter = state.value.detail?.currentChapter?.let { currentChapter ->
            chapter.id == currentChapter.id
        }
        tracker2.track(SearchTrackEvent.ChapterSelect(titleId, chapter.id, isCurrentChapter == true))
        handleChapterAccess(chapter)
    }

    fun onChapterView(chapter: Chapter) {
        tracker2.track(SearchTrackEvent.ChapterView(
            titleId,
            chapter.id,
            chapter.index,
            chapter.name,
            chapter.isFree
        ))
        // Goes through the same access routing as a tap.
        handleChapterAccess(chapter)
    }

    fun onCategoryClick(target: SearchCategory) {
        mutableEvents.postValue(SpecialEvent(DetailEvent.OpenCategory(target)))
    }

    fun onOpenChapterViewer(chapterId: Int) {
        // Opens the viewer as a free chapter without checking the access type.
        postViewerRequest(chapterId, isYomikaeshi = false, isPurchased = false)
    }

    fun onRewardAdClick(activity: Activity, chapterId: Int) {
        showRewardAd(activity, chapterId)
    }

    fun onMovieRewardClick(activity: Activity) {
        // The ad is shown only when the loaded detail has a movie reward that reports itself
        // available; no ad events are collected on this path.
        val reward = state.value.detail?.movieReward ?: return
        if (!reward.isAvailable()) return

        viewModelScope.launch {
            movieRewardClient.show(activity, "YOUR_AD_UNIT_ID")
        }
    }

    fun cancelRewardAd() {
        // After cancellation, a later ON_AD_CLOSE_WITH_REWARD is no longer collected, so
        // openChapter is not reached.
        rewardAdJob?.cancel()
    }

    fun onSortTypeSelected(sortType: SortType) {
        val detail = state.value.detail ?: return

        // Re-selecting the current sort type does nothing, so no redundant write happens.
        if (sortType == detail.sortType) return

        // The UI is updated before the order is saved.
        mutableState.update { it.copy(detail = detail.withSortType(sortType)) }

        saveSortOrder(
            SortOrderChange(
                titleId = titleId,
                sortType = sortType,
            )
        )
    }

    fun onEventClick(event: Event) {
        tracker2.track(SearchTrackEvent.EventClick(titleId, event.id))
        mutableEvents.postValue(SpecialEvent(DetailEvent.OpenEvent(event)))
    }

    fun onTagClick(tag: TagItem) {
        mutableEvents.postValue(SpecialEvent(DetailEvent.OpenTag(tag)))
    }

    /**
     * Content sheet handlers
     */
    fun onButtonClick() {
        tracker2.track(SearchTrackEvent.ButtonTap(titleId))
    }

    fun showBottomSheet() {
        // The sheet opens only once a detail has loaded.
        state.value.detail ?: return
        mutableState.update { it.copy(isBottomSheetVisible = true) }
    }

    fun hideBottomSheet() {
        mutableState.update { it.copy(isBottomSheetVisible = false) }
    }
}
