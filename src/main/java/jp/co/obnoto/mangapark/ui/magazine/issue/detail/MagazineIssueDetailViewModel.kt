/*
 * Loads one magazine issue's detail, identified by the issueId saved-state argument, into an
 * IssueDetailState flow and turns taps into one-shot MagazineIssueDetailEvent values. fetchIssue
 * is the single loading path. reloadIssue, refreshIssue and refreshIssueWithLoading differ only in
 * whether they clear the stored error first and whether the fetch counts as a refresh. A
 * successful non-refresh fetch keeps the reading progress from the detail already held and records
 * an issue-view analytics event. Actions that need the loaded detail, such as sharing or showing
 * an image dialog, do nothing until a detail is held.
 */
package jp.co.obnoto.mangapark.ui.magazine.issue.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ig.ImageDialogState
import ig.IssueDetailState
import jp.co.obnoto.mangapark.model.Issue
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.MangaViewerRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.Tracker
import lb.TrackingEvent
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import storeusecase.GetIssueUseCase
import jp.co.obnoto.mangapark.core.common.ApiResult

class MagazineIssueDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val getIssueUseCase: GetIssueUseCase,
    private val tracker2: Tracker,
) : ViewModel() {

    /**
     * Every change goes through update, which applies each copy atomically even when coroutines
     * and UI calls modify the state at the same time.
     */
    private val state = MutableStateFlow(IssueDetailState())

    val uiState: StateFlow<IssueDetailState> = state.asStateFlow()

    private val mutableEvent = MutableLiveData<SpecialEvent<MagazineIssueDetailEvent>>()

    val event: LiveData<SpecialEvent<MagazineIssueDetailEvent>> = mutableEvent

    /**
     * Read once at construction. requireNotNull throws IllegalArgumentException if the argument is
     * absent, so the view model cannot be created without it.
     */
    private val issueId: Int = requireNotNull(savedStateHandle.get<Int>("issueId"))

    private fun fetchIssue(isRefresh: Boolean) {
        // A refresh shows Loading, while an ordinary fetch sets Idle. The previous issueDetail and
        // error stay untouched until the result arrives.
        state.update {
            it.copy(
                loadStatus = if (isRefresh) LoadStatus.Loading else LoadStatus.Idle
            )
        }
        viewModelScope.launch {
            val result = getIssueUseCase.execute(issueId)
            if (result is ApiResult.Success) {
                val issueDetail = result.data
                // ShowNotice is posted on every successful fetch of an owned issue, refreshes
                // included.
                if (issueDetail.isOwned) {
                    mutableEvent.postValue(SpecialEvent(MagazineIssueDetailEvent.ShowNotice))
                }
                when {
                    // A refresh, or the first successful load, stores the fetched detail as is,
                    // discarding any progress held locally.
                    state.value.issueDetail == null || isRefresh -> {
                        // 初回読み込み / リロードの場合は api のみ結果を利用
                        state.update {
                            it.copy(
                                loadStatus = LoadStatus.Loaded,
                                issueDetail = issueDetail,
                            )
                        }
                    }
                    else -> {
                        // 取得済みの場合は現在の値を一部引き継ぐ
                        val currentIssueDetail = state.value.issueDetail ?: issueDetail
                        // Otherwise the held detail's lastReadPage, readProgress and viewerPath
                        // replace the fetched ones. For example, if the held lastReadPage is 12
                        // and the response says 3, the state keeps 12, while all other fields come
                        // from the new response.
                        state.update {
                            it.copy(
                                loadStatus = LoadStatus.Loaded,
                                issueDetail = issueDetail.copy(
                                    lastReadPage = currentIssueDetail.lastReadPage,
                                    readProgress = currentIssueDetail.readProgress,
                                    viewerPath = currentIssueDetail.viewerPath,
                                ),
                            )
                        }
                    }
                }
                // Only non-refresh fetches record the view, so refreshIssueWithLoading never
                // records an issue view.
                if (!isRefresh) {
                    trackIssueView()
                }
            } else if (result is ApiResult.Failure) {
                // On failure the error is stored and the previous issueDetail is kept alongside
                // it.
                state.update {
                    it.copy(
                        loadStatus = LoadStatus.Loaded,
                        error = result.error,
                    )
                }
            }
        }
    }

    /**
     * Builds a viewer request that shows the ranking new mark and passes isResume through. Its
     * only caller in this class passes false.
     */
    private fun openViewer(id: Int, isResume: Boolean = false) {
        val request = MangaViewerRequest.create(
            issueId = id,
            needLog = true,
            isDisplayedRankingNewMark = true,
            isResume = isResume,
            genre = TitleGenre.MAGAZINE,
        )
        mutableEvent.postValue(SpecialEvent(MagazineIssueDetailEvent.OpenViewer(request)))
    }

    /**
     * Differs from openViewer only in turning off the ranking new mark. Resume is false.
     */
    private fun openViewerFirstPage(id: Int) {
        val request = MangaViewerRequest.create(
            issueId = id,
            needLog = true,
            isDisplayedRankingNewMark = false,
            isResume = false,
            genre = TitleGenre.MAGAZINE,
        )
        mutableEvent.postValue(SpecialEvent(MagazineIssueDetailEvent.OpenViewer(request)))
    }

    /**
     * Records the Back view with the tracker, then posts Completed.
     */
    private fun trackAndNotify() {
        tracker2.trackView(TrackingEvent.Back)
        mutableEvent.postValue(SpecialEvent(MagazineIssueDetailEvent.Completed))
    }

    private fun trackIssueView() {
        // Nothing is tracked unless a detail is loaded and its issue carries a pageUrl.
        state.value.issueDetail?.issue?.pageUrl?.let {
            tracker2.track(AnalyticsEvent.IssueView(issueId, it))
        }
    }

    fun openAuthor(authorId: Int, author: String) {
        mutableEvent.postValue(
            SpecialEvent(
                MagazineIssueDetailEvent.OpenAuthor(
                    authorId = authorId,
                    authorName = author,
                ),
            ),
        )
    }

    /**
     * Clears the stored error, then runs a non-refresh fetch. The fetched fields merge with any
     * held progress, and a view is tracked again on success.
     */
    fun reloadIssue() {
        state.update { it.copy(error = null) }
        fetchIssue(false)
    }

    fun showImageDialog(imageUrl: String) {
        // Does nothing before a detail is loaded. The detail captured here supplies pageId to the
        // onShow callback even if the state changes later.
        state.value.issueDetail?.let { issueDetail ->
            state.update {
                // onShow sends an ImageView event each time the screen invokes it. Dismissing only
                // sets imageDialog to null and leaves the rest of the state as it is.
                it.copy(
                    imageDialog = ImageDialogState(
                        url = imageUrl,
                        onShow = {
                            tracker2.track(
                                AnalyticsEvent.ImageView(
                                    pageId = issueDetail.pageId,
                                    issueId = issueId,
                                    type = "magazine",
                                ),
                            )
                        },
                        onDismiss = {
                            state.update { s -> s.copy(imageDialog = null) }
                        },
                    ),
                )
            }
        }
    }

    /**
     * 指定ページを開く
     */
    fun openPage(page: Int) {
        mutableEvent.postValue(SpecialEvent(MagazineIssueDetailEvent.OpenPage(page)))
    }

    fun openComment(commentId: Int) {
        mutableEvent.postValue(
            SpecialEvent(
                MagazineIssueDetailEvent.OpenComment(
                    commentId = commentId,
                )
            )
        )
    }

    fun openRanking(titleId: Int) {
        mutableEvent.postValue(
            SpecialEvent(
                MagazineIssueDetailEvent.OpenRanking(
                    titleId = titleId,
                )
            )
        )
    }

    fun openSeries(titleId: Int) {
        mutableEvent.postValue(
            SpecialEvent(
                MagazineIssueDetailEvent.OpenSeries(
                    titleId = titleId,
                )
            )
        )
    }

    /**
     * シェア実行
     */
    fun openShare() {
        // Share is posted only once a detail is loaded. Otherwise the call is ignored.
        state.value.issueDetail?.let {
            mutableEvent.postValue(
                SpecialEvent(
                    MagazineIssueDetailEvent.Share(
                        issue = it.issue,
                        shareUrl = it.shareUrl,
                    )
                )
            )
        }
    }

    /**
     * ビューワー実行
     */
    fun openViewerWithRequest(request: MangaViewerRequest) {
        // Posts the caller's request unchanged, whereas openViewer and openViewerFirstPage build
        // their own.
        mutableEvent.postValue(SpecialEvent(MagazineIssueDetailEvent.OpenViewer(request)))
    }

    /**
     * ビューワーを開く
     */
    fun openViewerForIssue(issue: Issue) {
        // Opens without resume, with the ranking new mark shown.
        openViewer(issue.id, false)
    }

    fun onIssueViewed() {
        // Public entry to trackIssueView. Each successful non-refresh fetch also calls
        // trackIssueView, and each call here records another view event.
        trackIssueView()
    }

    /**
     * 号詳細の読み込み
     */
    fun refreshIssue() {
        // Same fetch as reloadIssue, but any stored error stays in the state.
        fetchIssue(false)
    }

    /**
     * 戻るボタン
     */
    fun onBackPressed() {
        trackAndNotify()
    }

    /**
     * API通信（画面ローディング付き）
     */
    fun refreshIssueWithLoading() {
        // Refresh mode sets Loading status, replaces the held detail entirely and skips view
        // tracking.
        fetchIssue(true)
    }

    fun openViewerFromBeginning(issue: Issue) {
        // Starts the viewer from the first page with the ranking new mark off.
        openViewerFirstPage(issue.id)
    }
}
