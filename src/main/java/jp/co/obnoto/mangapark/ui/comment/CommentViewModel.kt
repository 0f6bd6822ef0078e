/*
 * Holds the screen state for a title's comment list and runs its network actions: loading with a
 * chosen sort, posting, liking and banning comments. All screen state lives in one CommentUiState
 * inside a StateFlow that actions replace through copy, while one-off notices go out through a
 * LiveData of SpecialEvent. Post, like and ban reload the list on success. On failure they put an
 * ErrorDialog into the state, and its retry reruns the same action. Confirm dialogs and the
 * comment menu are stored in state as objects carrying their own callbacks, which clear their slot
 * after acting. The first successful load may also open the comment menu as a help hint, capped by
 * a stored counter.
 */
package jp.co.obnoto.mangapark.ui.comment

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.obnoto.mangapark.ui.comment.chapter.ConfirmDialog
import jp.co.obnoto.mangapark.ui.comment.chapter.ErrorDialog
import jp.co.obnoto.mangapark.ui.comment.chapter.GetCommentHelpDisplayCountUseCase
import jp.co.obnoto.mangapark.ui.comment.chapter.UpdateCommentHelpDisplayCountUseCase
import ij.BanTitleCommentUseCase
import ij.GetTitleCommentListUseCase
import ij.LikeTitleCommentUseCase
import ij.PostTitleCommentUseCase
import jp.co.obnoto.mangapark.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lb.AnalyticsEvent
import lb.Tracker
import jp.co.obnoto.mangapark.core.common.LoadStatus
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import qd.ApiError
import qd.SearchTopData
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.getOrNull

/**
 * Gets one use case per remote action, plus a tracker used only for the title navigation event.
 */
class CommentViewModel(
    savedStateHandle: SavedStateHandle,
    private val getTitleCommentListUseCase: GetTitleCommentListUseCase,
    private val postTitleCommentUseCase: PostTitleCommentUseCase,
    private val likeTitleCommentUseCase: LikeTitleCommentUseCase,
    private val banTitleCommentUseCase: BanTitleCommentUseCase,
    private val getCommentHelpDisplayCountUseCase: GetCommentHelpDisplayCountUseCase,
    private val updateCommentHelpDisplayCountUseCase: UpdateCommentHelpDisplayCountUseCase,
    private val tracker2: Tracker,
) : ViewModel(), DefaultLifecycleObserver {
    /**
     * Counts successful list loads in this instance. Only the value 1 is checked, so the help hint
     * is considered just once per ViewModel, on its first success.
     */
    private var loadCount = 0
    private val _state = MutableStateFlow(CommentUiState())
    /**
     * Read-only view of _state. loadComments and postComment read the current sort type, body and
     * canPost from it.
     */
    val uiState: StateFlow<CommentUiState> = _state.asStateFlow()

    /**
     * postComment sends through postValue, which delivers later on the main thread. The menu's ban
     * callback instead sets the value directly.
     */
    private val mutableEvents = MutableLiveData<SpecialEvent<CommentEvent>>()
    val events: LiveData<SpecialEvent<CommentEvent>> = mutableEvents

    /**
     * Both arguments must be in the saved state when the ViewModel is built, or requireNotNull
     * throws IllegalArgumentException. They feed the list, post and analytics calls.
     */
    private val titleId: Int = requireNotNull(savedStateHandle["titleId"])
    private val titleName: String = requireNotNull(savedStateHandle["titleName"])

    /**
     * Reads the sort type from the current state when the coroutine runs, so callers that change
     * the sort must update state first. showLoading picks Loading over Idle while waiting, and
     * isRefresh is copied into the page as reset. A failure keeps the previous commentPage and
     * only sets apiError, so the old list stays alongside the error.
     */
    private fun loadComments(
        showLoading: Boolean = false,
        isRefresh: Boolean = false,
    ) {
        _state.update {
            it.copy(loadStatus = if (showLoading) LoadStatus.Loading else LoadStatus.Idle)
        }

        viewModelScope.launch {
            when (val result = getTitleCommentListUseCase(titleId, uiState.value.sortType)) {
                is ApiResult.Success -> {
                    // Incremented before showHelpIfNeeded so that the first success sees exactly
                    // 1.
                    loadCount++
                    showHelpIfNeeded()
                    // Clearing apiError here lets a successful load hide an earlier failure.
                    _state.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            apiError = null,
                            commentPage = result.value.copy(reset = isRefresh),
                        )
                    }
                }
                is ApiResult.Failure -> {
                    _state.update {
                        it.copy(loadStatus = LoadStatus.Loaded, apiError = result.error)
                    }
                }
            }
        }
    }

    /**
     * Clears only confirmDialog; the comment menu is cleared by its own callbacks.
     */
    private fun hideSheet() {
        _state.update { it.copy(confirmDialog = null) }
    }

    /**
     * Clears only errorDialog. Every ErrorDialog's retry and dismiss callbacks use it.
     */
    private fun clearPendingAction() {
        _state.update { it.copy(errorDialog = null) }
    }

    /**
     * On success this reloads with neither a loading state nor a reset. On failure the retry
     * callback first starts likeComment again and then clears the current dialog.
     */
    fun likeComment(commentId: Int) {
        _state.update { it.copy(loadStatus = LoadStatus.Idle) }

        viewModelScope.launch {
            when (val result = likeTitleCommentUseCase(commentId)) {
                is ApiResult.Success -> loadComments()
                is ApiResult.Failure -> {
                    _state.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            errorDialog = ErrorDialog(
                                error = result.error,
                                onRetry = {
                                    likeComment(commentId)
                                    clearPendingAction()
                                },
                                onDismiss = {
                                    clearPendingAction()
                                },
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Passes commentId and the flag unchanged to the ban use case; the three confirm dialogs below
     * choose the flag. Success and failure are handled as in likeComment.
     */
    private fun banComment(commentId: Int, ban: Boolean) {
        _state.update { it.copy(loadStatus = LoadStatus.Idle) }
        viewModelScope.launch {
            when (val result = banTitleCommentUseCase(commentId, ban)) {
                is ApiResult.Success -> loadComments()
                is ApiResult.Failure -> {
                    _state.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            errorDialog = ErrorDialog(
                                error = result.error,
                                onRetry = {
                                    banComment(commentId, ban)
                                    clearPendingAction()
                                },
                                onDismiss = {
                                    clearPendingAction()
                                },
                            ),
                        )
                    }
                }
            }
        }
    }

    // On the first successful load, shows the comment menu as help until it has been shown 5 times.
    private fun showHelpIfNeeded() {
        // showHelpIfNeeded runs after every successful load, so this check limits it to the first
        // one.
        if (loadCount == 1) {
            viewModelScope.launch {
                // A null from getOrNull counts as 0, so the hint is shown. For example, a stored
                // count of 4 shows it and stores 5, and a count of 5 skips it from then on.
                val helpCount = getCommentHelpDisplayCountUseCase().getOrNull() ?: 0

                if (helpCount < 5) {
                    showActionSheet()
                    updateCommentHelpDisplayCountUseCase(helpCount + 1)
                }
            }
        }
    }

    /**
     * Clears apiError up front, then loads without Loading or reset, so the current page stays
     * until new data replaces it.
     */
    fun refreshComments() {
        _state.update { it.copy(apiError = null) }
        loadComments()
    }

    /**
     * The sort is stored before loading because loadComments reads it from state, and the loaded
     * page is marked reset.
     */
    fun changeSortType(commentSortType: SearchTopData) {
        _state.update { it.copy(sortType = commentSortType) }
        loadComments(isRefresh = true)
    }

    /**
     * The same load as changeSortType, but keeping the current sort.
     */
    fun reloadComments() {
        loadComments(isRefresh = true)
    }

    /**
     * Only records an analytics event with the title's id and name; it changes no state.
     */
    fun navigateToTitle() {
        tracker2.track(
            AnalyticsEvent.NavigateToTitle(
                titleId = titleId,
                titleName = titleName,
            ),
        )
    }

    /**
     * The only caller of loadComments that shows Loading; the page is not marked reset.
     */
    fun retryLoadComments() {
        loadComments(showLoading = true)
    }

    /**
     * Stores the draft text that postComment later reads from state and sends.
     */
    fun onBodyChanged(body: String) {
        _state.update { it.copy(body = body) }
    }

    fun postComment() {
        // Returns silently when the state's canPost is false, which also applies to retries
        // started from the error dialog.
        if (!uiState.value.canPost) {
            return
        }

        _state.update { it.copy(loadStatus = LoadStatus.Idle) }
        viewModelScope.launch {
            // The body comes from state when the request starts; it is not passed in.
            when (val result = postTitleCommentUseCase(titleId, uiState.value.body)) {
                is ApiResult.Success -> {
                    // Switches the sort to LATEST before the reload below, so the refreshed list
                    // is fetched in that order and the draft is emptied.
                    _state.update {
                        it.copy(
                            body = "",
                            sortType = SearchTopData.LATEST,
                            loadStatus = LoadStatus.Loaded,
                        )
                    }
                    mutableEvents.postValue(SpecialEvent(CommentEvent.CommentPosted))
                    loadComments(isRefresh = true)
                }
                is ApiResult.Failure -> {
                    // An Unauthorized error becomes the already-posted message event, with no
                    // dialog or retry. Any other error gets a dialog whose retry calls postComment
                    // again with the body still in state.
                    if (result.error is ApiError.Unauthorized) {
                        mutableEvents.postValue(
                            SpecialEvent(
                                CommentEvent.ShowMessage(
                                    R.string.already_posted_error_message,
                                ),
                            ),
                        )
                        _state.update {
                            it.copy(loadStatus = LoadStatus.Loaded)
                        }
                    } else {
                        _state.update {
                            it.copy(
                                loadStatus = LoadStatus.Loaded,
                                errorDialog = ErrorDialog(
                                    error = result.error,
                                    onRetry = {
                                        postComment()
                                        clearPendingAction()
                                    },
                                    onDismiss = {
                                        clearPendingAction()
                                    },
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Public entry point to the same comment menu that the help hint opens.
     */
    fun showCommentMenu() {
        showActionSheet()
    }

    /**
     * Choosing ban emits ShowSheet and closes the menu; dismissing only closes it. Both set
     * commentMenu to null in whatever state is current at that moment.
     */
    private fun showActionSheet() {
        _state.update {
            it.copy(
                commentMenu = CommentMenu(
                    onClickBan = {
                        mutableEvents.value = SpecialEvent(CommentEvent.ShowSheet)
                        _state.update { current -> current.copy(commentMenu = null) }
                    },
                    onDismiss = {
                        _state.update { current -> current.copy(commentMenu = null) }
                    },
                ),
            )
        }
    }

    /**
     * Confirming calls banComment with false and then clears the dialog; cancelling only clears
     * it.
     */
    fun showDeleteDialog(commentId: Int) {
        _state.update {
            it.copy(
                confirmDialog = ConfirmDialog(
                    title = R.string.delete_this_comment,
                    onClickConfirmButton = {
                        banComment(commentId, false)
                        hideSheet()
                    },
                    onClickCancelButton = {
                        hideSheet()
                    },
                ),
            )
        }
    }

    /**
     * Built like the delete dialog but with its own title; confirming also passes false to
     * banComment.
     */
    fun showConfirmBanDialog(commentId: Int) {
        _state.update {
            it.copy(
                confirmDialog = ConfirmDialog(
                    title = R.string.ban_this_comment,
                    onClickConfirmButton = {
                        banComment(commentId, false)
                        hideSheet()
                    },
                    onClickCancelButton = {
                        hideSheet()
                    },
                ),
            )
        }
    }

    /**
     * The only dialog that passes true to banComment.
     */
    fun showConfirmUnbanDialog(commentId: Int) {
        _state.update {
            it.copy(
                confirmDialog = ConfirmDialog(
                    title = R.string.unban_this_comment,
                    onClickConfirmButton = {
                        banComment(commentId, true)
                        hideSheet()
                    },
                    onClickCancelButton = {
                        hideSheet()
                    },
                ),
            )
        }
    }

    companion object
}
