/*
 * Holds the state of the magazine issue detail screen, where setting an id through requestOpen
 * makes the MediatorLiveData source call listenForIssueDetail, which fetches the detail in
 * viewModelScope, publishes it to issueResponseData and then clears or sets the error. After a
 * successful load, openPendingViewer posts a viewer-open event if requestOpen left one pending.
 * User actions become Event values on the single events stream. purchase buys the issue and then
 * opens the viewer, posts a coin-shortage event, or exposes a retryable error.
 */
package jp.co.obnoto.mangapark.ui.manga.issue.detail

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import tracking.Tracker as AnalyticsTracker
import tracking.track
import io.grpc.Status
import jp.co.obnoto.mangapark.core.usecase.issue.PurchaseIssueUseCase
import jp.co.obnoto.mangapark.core.common.Event
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.core.usecase.issue.GetIssueUseCase
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.response.issue.IssueDetailResponse
import jp.co.obnoto.mangapark.view.common.LoadingState
import kotlinx.coroutines.launch

/**
 * 雑誌号詳細画面のViewModel
 *
 */
class IssueDetailViewModel(
    private val getIssueUseCase: GetIssueUseCase,
    private val tracker: AnalyticsTracker,
    private val purchaseIssueUseCase: PurchaseIssueUseCase,
) : ViewModel(), LifecycleObserver {
    /**
     * Set only by requestOpen. The next successful load posts a viewer-open event and resets it to
     * false, so a later reload of the same issue does not open the viewer again.
     */
    private var pendingViewerOpen = false

    /**
     * Chooses how a pending open is made: true gives the continuous request with its fourth
     * argument set to true, false gives the plain requestViewer request. openPendingViewer never
     * resets it, so it keeps its value until the next requestOpen.
     */
    private var pendingAutoRead = false

    /**
     * A MediatorLiveData so that issueIdData can feed it as a source. Like any MediatorLiveData
     * source, the callback runs only while issueResponseData has an active observer.
     */
    private val _response = MediatorLiveData<IssueDetailResponse>()
    val issueResponseData: LiveData<IssueDetailResponse> = _response

    private val loadingState = MutableLiveData<LoadingState>()
    val loadingStateData: LiveData<LoadingState> = loadingState

    private val events = MutableLiveData<Event<IssueDetailEvent>>()
    val eventsData: LiveData<Event<IssueDetailEvent>> = events

    /**
     * Holds the last load or purchase error; a successful load sets it back to null.
     */
    private val openRequest = MutableLiveData<ApiError>()
    val openRequestData: LiveData<ApiError> = openRequest

    private val issueId = MutableLiveData<Int>()
    private val issueIdData: LiveData<Int> = issueId

    init {
        // 雑誌号IDが設定されるたびに詳細を読み込む
        _response.addSource(issueIdData) { issueId -> listenForIssueDetail(issueId) }
    }

    /**
     * 指定されたIssueIdの雑誌号をビューアで開くイベントを送出する
     *
     * @param issueId 雑誌号ID
     */
    private fun requestViewer(issueId: Int) {
        // Same call as openViewerContinuous except that the third argument is false and the fourth
        // is always false.
        val request = MangaViewerRequest.create(
            issueId,
            true,
            false,
            false,
            TitleGenre.MAGAZINE
        )
        // postValue hands the value to the main thread later, so if several posts land before it
        // runs, observers see only the last one.
        events.postValue(Event(IssueDetailEvent.OpenViewer(request)))
    }

    /**
     * ビューアを開く要求が保留されていれば、指定されたIssueIdの雑誌号をビューアで開くイベントを送出する
     *
     * @param issueId 雑誌号ID
     */
    private fun openPendingViewer(issueId: Int) {
        if (!pendingViewerOpen) {
            return
        }
        if (pendingAutoRead) {
            openViewerContinuous(issueId, true)
        } else {
            requestViewer(issueId)
        }
        // Cleared after posting, so only the first successful load after requestOpen opens the
        // viewer.
        pendingViewerOpen = false
    }

    /**
     * Dismissイベントを送出する
     *
     */
    fun emitRefresh() {
        events.postValue(Event(IssueDetailEvent.Dismiss))
    }

    /** 共有イベントを送出する */
    fun emitShare() {
        // Does nothing until a detail has been loaded.
        _response.value?.also {
            events.postValue(
                Event(
                    IssueDetailEvent.Share(
                        issueId = it.issueId,
                        bookTitle = it.title,
                        thumbUrl = it.thumbnailUrl
                    )
                )
            )
        }
    }

    /**
     * いいねイベントを送出する
     *
     * @param issueId 雑誌号ID
     */
    fun emitLike(issueId: Int) {
        events.postValue(Event(IssueDetailEvent.Like(issueId)))
    }

    /**
     * フォローイベントを送出する
     *
     * @param issueId 雑誌号ID
     */
    fun emitFollow(issueId: Int) {
        events.postValue(Event(IssueDetailEvent.Follow(issueId)))
    }

    /**
     * 購読イベントを送出する
     *
     * @param issueId 雑誌号ID
     */
    fun emitSubscribe(issueId: Int) {
        events.postValue(Event(IssueDetailEvent.Subscribe(issueId)))
    }

    /**
     * ダウンロードイベントを送出する
     *
     * @param issueId 雑誌号ID
     */
    fun emitDownload(issueId: Int) {
        events.postValue(Event(IssueDetailEvent.Download(issueId)))
    }

    /**
     * 指定した雑誌号をビューアで開くイベントを送出する
     *
     * @param issue 対象の雑誌
     */
    fun openChapter(issue: Chapter) {
        // Continuous open with the fourth argument left false, unlike the pending auto-read path.
        openViewerContinuous(issue.id)
    }

    fun openIssueViewer(issue: Chapter) {
        requestViewer(issue.id)
    }

    /**
     * Issueに応じてビューアの開き方を用意する
     */
    fun requestOpen(issueId: Int, pendingViewerOpen: Boolean, pendingAutoRead: Boolean) {
        // setValue must run on the main thread. It dispatches even when the id is unchanged, so
        // calling requestOpen again with the same id still starts a load.
        this.issueId.value = issueId
        this.pendingViewerOpen = pendingViewerOpen
        this.pendingAutoRead = pendingAutoRead
    }

    /**
     * 指定したIssueIdを連続再生して開くイベントを送出する
     *
     * @param issueId 雑誌号ID
     */
    private fun openViewerContinuous(issueId: Int, firstOfEvent: Boolean = false) {
        val request = MangaViewerRequest.create(
            issueId,
            true,
            true,
            firstOfEvent,
            TitleGenre.MAGAZINE
        )
        events.postValue(Event(IssueDetailEvent.OpenViewer(request)))
    }

    /**
     * 雑誌号情報の再読み込みを行う
     *
     * @param reload 再読み込みの場合、true
     */
    fun reloadIssue(reload: Boolean = false) {
        // Does nothing if no id has been set yet. With reload false and an unchanged id, the
        // success branch only refreshes the title.
        issueIdData.value?.also {
            listenForIssueDetail(it, reload)
        }
    }

    /**
     * 作者画面へのイベントを送出する
     *
     * @param titleId タイトルID
     * @param author 作者名
     */
    fun openAuthorPage(titleId: Int, author: String) {
        events.postValue(Event(IssueDetailEvent.OpenAuthor(titleId, author)))
    }

    /**
     * ビューアを開くイベントを送出する
     *
     * @param request ビューアに渡すリクエスト
     */
    fun openViewer(request: MangaViewerRequest) {
        events.postValue(Event(IssueDetailEvent.OpenViewer(request)))
        // tracker.track is an extension imported from tracking and receives the request's
        // chapterId.
        tracker.track(request.chapterId)
    }

    /**
     * 雑誌号情報を更新する
     *
     * @param issueId 雑誌号ID
     * @param reload 再読み込みの場合、true
     */
    private fun listenForIssueDetail(issueId: Int, reload: Boolean = false) {
        // An explicit reload shows LoadingStarted, any other load shows IdleState. Both paths end
        // with Done.
        loadingState.postValue(if (reload) LoadingState.LoadingStarted else LoadingState.IdleState)
        viewModelScope.launch {
            when (val result = getIssueUseCase.execute(issueId)) {
                is Result.Success -> {
                    val response = result.data
                    // The first load, a different issue or an explicit reload replaces the whole
                    // response. Otherwise only the title is refreshed and the rest of the cached
                    // detail is kept.
                    if (_response.value == null || reload || _response.value?.issueId != issueId) {
                        // Example: when issue 12 is cached, loading 12 without reload takes the
                        // else branch and keeps the rest, while loading 15 replaces everything.
                        _response.value = response
                    } else {
                        _response.value =
                            _response.value?.copy(
                                title = response.title
                            )
                    }
                    // needsNotice sends Loaded once the response is published, independent of the
                    // reload path; it is set, not posted, so the viewer open posted below keeps it.
                    if (response.needsNotice) {
                        events.value = Event(IssueDetailEvent.Loaded)
                    }
                    openRequest.value = null
                    // Runs only after the error is cleared and the response is set, so the viewer
                    // opens on a published detail.
                    openPendingViewer(issueId)
                }
                is Result.Failure -> {
                    // A failed load keeps the previous response and skips openPendingViewer, so a
                    // pending open stays armed for the next successful load.
                    openRequest.value = result.error
                }
            }
            loadingState.postValue(LoadingState.Done)
        }
    }

    /**
     * Buys the issue with coins (after the buy was confirmed). Bought: the page shows it bought and
     * the viewer opens it; too few coins: the coin shop is offered; else the error.
     */
    fun purchase(issueId: Int) {
        // Uses setValue, so purchase must be called on the main thread.
        loadingState.value = LoadingState.LoadingStarted
        viewModelScope.launch {
            when (val result = purchaseIssueUseCase.execute(issueId)) {
                is Result.Success -> {
                    // Replaces only the issue field, and only when a detail is loaded. The viewer
                    // opens even when nothing is cached.
                    _response.value?.let { _response.value = it.copy(issue = result.data) }
                    openViewerContinuous(issueId)
                }
                is Result.Failure -> if (result.error.code == Status.Code.FAILED_PRECONDITION.value()) {
                    events.value = Event(IssueDetailEvent.ShowCoinShortage(issueId))
                } else {
                    // The retry calls purchase again with the same id, so retrying from the error
                    // repeats the whole purchase, loading state included.
                    result.error.setRetry { purchase(issueId) }
                    openRequest.value = result.error
                }
            }
            // Reached after either branch, so the loading indicator always ends.
            loadingState.value = LoadingState.Done
        }
    }
}
