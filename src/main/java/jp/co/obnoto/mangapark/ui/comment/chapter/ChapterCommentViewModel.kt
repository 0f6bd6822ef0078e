/*
 * Runs the chapter comment screen: it loads the comment list for the chapter named by the saved
 * request, and it posts, likes, hides and reports comments. Screen state lives in one StateFlow,
 * and every change goes through copy on the current value. One-off messages go out through a
 * LiveData of SpecialEvent. Each action sets a status and launches a coroutine in viewModelScope
 * that calls a use case. On success the action reloads the list; on failure it stores an error or
 * an error dialog whose positive callback retries. Dialogs carry lambdas that call back into this
 * class, so the screen only has to invoke them.
 */
package jp.co.obnoto.mangapark.ui.comment.chapter

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.request.ChapterCommentRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.AnalyticsEvent
import tracking.SearchTrackEvent
import tracking.Tracker
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.getOrNull

class ChapterCommentViewModel(
    savedStateHandle: SavedStateHandle,
    private val getChapterCommentListUseCase: GetChapterCommentListUseCase,
    private val postChapterCommentUseCase: PostChapterCommentUseCase,
    private val likeChapterCommentUseCase: LikeChapterCommentUseCase,
    private val banChapterCommentUseCase: BanChapterCommentUseCase,
    private val getCommentHelpDisplayCountUseCase: GetCommentHelpDisplayCountUseCase,
    private val updateCommentHelpDisplayCountUseCase: UpdateCommentHelpDisplayCountUseCase,
    private val tracker2: Tracker
) : ViewModel(), DefaultLifecycleObserver {

    /**
     * Counts successful list loads and is never reset or sent to the use case. Its only effect is
     * to let maybeShowCommentHelp run after the first successful load in this view model's
     * lifetime.
     */
    private var currentPage = 0

    private val _uiState = MutableStateFlow(ChapterCommentUiState())
    val uiState: StateFlow<ChapterCommentUiState> = _uiState.asStateFlow()

    /**
     * Every emission wraps its message in a new SpecialEvent. The success and help paths assign
     * value, and the validation failure path uses postValue.
     */
    private val _events = MutableLiveData<SpecialEvent<EmailChangeMessage>>()
    val events: LiveData<SpecialEvent<EmailChangeMessage>> = _events

    /**
     * Throws IllegalArgumentException while the view model is built if the saved state has no
     * request under this key. Both request variants provide chapterId, which every load and post
     * uses.
     */
    private val chapterCommentRequest =
        requireNotNull(savedStateHandle.get<ChapterCommentRequest>("ChapterCommentRequest"))

    // ////////////////////////////////////////////////////////////
    // Public Function
    // ////////////////////////////////////////////////////////////

    fun setCommentBody(body: String) {
        _uiState.update { it.copy(body = body) }
    }

    fun showBanDialog(commentId: Int) {
        // The positive action starts the hide request and closes the dialog at once, because
        // banCommentById only launches a coroutine and does not wait for the result.
        _uiState.update {
            it.copy(
                confirmDialog = ConfirmDialog(
                    message = R.string.dialog_hide_my_comment_message,
                    onPositive = {
                        banCommentById(commentId)
                        hideDialog()
                    },
                    onNegative = { hideDialog() }
                )
            )
        }
    }

    fun showCommentHelpDialog() {
        // Unlike maybeShowCommentHelp, this path does not read or raise the stored display count.
        showCommentHelp()
    }

    fun showReportDialog(commentId: Int) {
        // Same shape as the hide dialog, but the positive action goes through reportCommentById,
        // which passes true to the same use case.
        _uiState.update {
            it.copy(
                confirmDialog = ConfirmDialog(
                    message = R.string.dialog_report_comment_message,
                    onPositive = {
                        reportCommentById(commentId)
                        hideDialog()
                    },
                    onNegative = { hideDialog() }
                )
            )
        }
    }

    fun likeCommentById(commentId: Int) {
        loadLikeComment(commentId)
    }

    fun postCommentIfValid() {
        // Reads the current state and silently does nothing when posting is not allowed.
        if (!uiState.value.isPostable) return
        loadPostComment()
    }

    fun showConfirmDialog(commentId: Int) {
        // The positive action is the same hide call that showBanDialog makes; only the message
        // resource differs.
        _uiState.update {
            it.copy(
                confirmDialog = ConfirmDialog(
                    message = R.string.dialog_confirm_comment_message,
                    onPositive = {
                        banCommentById(commentId)
                        hideDialog()
                    },
                    onNegative = { hideDialog() }
                )
            )
        }
    }

    fun reloadComments() {
        // Clears any shown error before loading. The default flags set status to Idle, not
        // Loading, and mark the result with isFirstPage false.
        _uiState.update { it.copy(error = null) }
        loadComments()
    }

    fun setCommentSortType(commentSortType: CommentSortType) {
        // The sort type must be stored first, because the load coroutine reads sortType from
        // uiState when it runs.
        _uiState.update { it.copy(sortType = commentSortType) }
        loadMoreComments()
    }

    fun refreshCommentsWithSort() {
        loadMoreComments()
    }

    fun trackCommentAction() {
        // Sends one analytics event per request variant. The constructor arguments are ordered
        // differently for the two variants.
        when (val request = chapterCommentRequest) {
            is ChapterCommentRequest.Manga -> {
                tracker2.track(
                    AnalyticsEvent.CommentAction(
                        request.chapterId,
                        request.mangaId,
                        request.mangaTitle
                    )
                )
            }
            is ChapterCommentRequest.VoiceDrama -> {
                tracker2.track(
                    AnalyticsEvent.VoiceDramaCommentAction(
                        request.titleId,
                        request.title,
                        request.chapterId
                    )
                )
            }
        }
    }

    fun refreshCommentsFromStart() {
        loadInitialComments()
    }

    // ////////////////////////////////////////////////////////////
    // Load Function
    // ////////////////////////////////////////////////////////////

    private fun loadInitialComments() {
        // This flag only sets status to Loading instead of Idle before the request; failures are
        // handled the same either way.
        loadComments(showInitialLoadOnError = true)
    }

    private fun loadMoreComments() {
        // resetState only sets isFirstPage on the loaded result; no page number or offset is
        // passed to the use case.
        loadComments(resetState = true)
    }

    private fun loadComments(
        resetState: Boolean = false,
        showInitialLoadOnError: Boolean = false
    ) {
        _uiState.update {
            it.copy(
                status = if (showInitialLoadOnError) LoadStatus.Loading else LoadStatus.Idle
            )
        }

        viewModelScope.launch {
            // The whole list is fetched by chapter id and the sort type current when the coroutine
            // runs.
            val result = getChapterCommentListUseCase(
                targetId = chapterCommentRequest.chapterId,
                sortType = uiState.value.sortType
            )
            when (result) {
                is ApiResult.ApiResultSuccess -> {
                    // Replaces the entire comment list. For example, after a sort change
                    // resetState is true, so the result gets isFirstPage = true; a reload after a
                    // like keeps the default, so isFirstPage is false.
                    _uiState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            error = null,
                            comments = result.value.copy(isFirstPage = resetState)
                        )
                    }
                    // After the first success the counter is 1, so the help check goes on; later
                    // loads make it 2, 3 and so on, and the check returns early.
                    currentPage++
                    maybeShowCommentHelp()
                }
                is ApiResult.ApiResultFailure -> {
                    // Keeps the comments already shown and stores the error next to them; no
                    // dialog is opened.
                    _uiState.update { it.copy(status = LoadStatus.Loaded, error = result.error) }
                }
            }
        }
    }

    private fun loadLikeComment(commentId: Int) {
        // Sets status to Idle, not Loading, while the like request is in flight.
        _uiState.update {
            it.copy(status = LoadStatus.Idle)
        }

        viewModelScope.launch {
            when (
                val result = likeChapterCommentUseCase(
                    commentId = commentId
                )
            ) {
                is ApiResult.ApiResultSuccess -> {
                    // Reloads with the default flags, so the refreshed list is not marked as first
                    // page.
                    loadComments()
                }
                is ApiResult.ApiResultFailure -> {
                    // The positive action retries the like with the same id and then clears this
                    // dialog; the negative action only clears it.
                    _uiState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            errorDialog = ErrorDialog(
                                error = result.error,
                                onPositive = {
                                    loadLikeComment(commentId)
                                    resetState()
                                },
                                onNegative = { resetState() }
                            )
                        )
                    }
                }
            }
        }
    }

    private fun banCommentById(commentId: Int) {
        _uiState.update { it.copy(status = LoadStatus.Idle) }
        viewModelScope.launch {
            when (
                val result = banChapterCommentUseCase(commentId, false)
            ) {
                is ApiResult.ApiResultSuccess -> {
                    loadComments()
                }
                is ApiResult.ApiResultFailure -> {
                    // Retrying calls banCommentById again with the same id, so the same hide
                    // request is sent.
                    _uiState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            errorDialog = ErrorDialog(
                                error = result.error,
                                onPositive = {
                                    banCommentById(commentId)
                                    resetState()
                                },
                                onNegative = { resetState() }
                            )
                        )
                    }
                }
            }
        }
    }

    private fun reportCommentById(commentId: Int) {
        _uiState.update { it.copy(status = LoadStatus.Idle) }
        viewModelScope.launch {
            when (
                val result = banChapterCommentUseCase(commentId, true)
            ) {
                is ApiResult.ApiResultSuccess -> {
                    loadComments()
                }
                is ApiResult.ApiResultFailure -> {
                    _uiState.update {
                        it.copy(
                            status = LoadStatus.Loaded,
                            errorDialog = ErrorDialog(
                                error = result.error,
                                onPositive = {
                                    reportCommentById(commentId)
                                    resetState()
                                },
                                onNegative = { resetState() }
                            )
                        )
                    }
                }
            }
        }
    }

    private fun loadPostComment() {
        _uiState.update { it.copy(status = LoadStatus.Idle) }
        viewModelScope.launch {
            when (
                val result = postChapterCommentUseCase(
                    targetId = chapterCommentRequest.chapterId,
                    body = uiState.value.body
                )
            ) {
                is ApiResult.ApiResultSuccess -> {
                    // On success the input is cleared and the sort is forced to LATEST before the
                    // reload below, so the reload fetches by that sort.
                    _uiState.update {
                        it.copy(
                            body = "",
                            sortType = CommentSortType.LATEST,
                            status = LoadStatus.Loaded
                        )
                    }
                    // The order is: Sent message, then the screen-view tracking, then a reload
                    // with resetState true.
                    _events.value = SpecialEvent(EmailChangeMessage.Sent)
                    trackScreenView()
                    loadMoreComments()
                }
                is ApiResult.ApiResultFailure -> {
                    // A validation error shows a message instead of a retry dialog and leaves the
                    // typed body in state so it can be edited.
                    if (result.error is ApiError.Validation) {
                        _events.postValue(
                            SpecialEvent(
                                EmailChangeMessage.Message(R.string.toast_comment_validation_body)
                            )
                        )
                        _uiState.update { it.copy(status = LoadStatus.Loaded) }
                    } else {
                        // Any other error opens a dialog whose positive action resends the post
                        // and clears the dialog.
                        _uiState.update {
                            it.copy(
                                status = LoadStatus.Loaded,
                                errorDialog = ErrorDialog(
                                    error = result.error,
                                    onPositive = {
                                        loadPostComment()
                                        resetState()
                                    },
                                    onNegative = { resetState() }
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    private fun showCommentHelp() {
        // Both buttons clear helpDialog; only the positive one also emits Acknowledged.
        _uiState.update {
            it.copy(
                helpDialog = HelpDialog(
                    onPositive = {
                        _events.value = SpecialEvent(EmailChangeMessage.Acknowledged)
                        _uiState.update { state -> state.copy(helpDialog = null) }
                    },
                    onCancel = {
                        _uiState.update { state -> state.copy(helpDialog = null) }
                    }
                )
            )
        }
    }

    private fun maybeShowCommentHelp() {
        // Returns early on every load except the first successful one.
        if (currentPage != 1) return
        viewModelScope.launch {
            // A missing count counts as zero; the help is shown at most five times
            val displayCount = getCommentHelpDisplayCountUseCase().getOrNull() ?: 0
            // For example, a stored count of 4 shows the help and stores 5; on a later first load
            // 5 fails this test, so the help stays hidden.
            if (displayCount < 5) {
                showCommentHelp()
                // The count is written after the dialog is put into state, and the write's result
                // is not checked.
                updateCommentHelpDisplayCountUseCase(displayCount + 1)
            }
        }
    }

    private fun hideDialog() {
        // Clears only the confirm dialog; error and help dialogs are left as they are.
        _uiState.update { it.copy(confirmDialog = null) }
    }

    private fun resetState() {
        // Clears only the error dialog and leaves status and error unchanged.
        _uiState.update { it.copy(errorDialog = null) }
    }

    private fun trackScreenView() {
        // Called only after a successful post. Only the Manga variant sends a screen event; the
        // VoiceDrama branch does nothing.
        when (val request = chapterCommentRequest) {
            is ChapterCommentRequest.Manga -> {
                tracker2.trackScreen(
                    SearchTrackEvent.ChapterCommentView(
                        request.mangaId,
                        request.chapterId
                    )
                )
            }
            is ChapterCommentRequest.VoiceDrama -> {
                /* no op */
            }
        }
    }

    companion object
}
