/*
 * Holds the episode comment screen's state as immutable values. The use cases' ChapterComments
 * fill [comments], and the screen derives [user] and [isPostable] from the state rather than
 * storing them. A dialog shows while its field is non-null, and it carries the lambdas its buttons
 * run.
 */
package jp.co.obnoto.mangapark.ui.comment.chapter

import androidx.annotation.StringRes
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import model.User

/** One comment on an episode. */
data class ChapterComment(
    val id: Int,
    val userName: String,
    val body: String,
    val likeCount: Int,
    val isSelf: Boolean,
    val isHidden: Boolean
)

/** A loaded comment list, with the reader it was loaded for; [isFirstPage] when it replaces the list shown. */
data class ChapterComments(
    val items: List<ChapterComment>,
    val user: User,
    val isFirstPage: Boolean = false
) : List<ChapterComment> by items

/**
 * A two-button dialog whose text is a string resource; each lambda runs on its button.
 */
data class ConfirmDialog(@StringRes val message: Int, val onPositive: () -> Unit, val onNegative: () -> Unit)

data class ErrorDialog(val error: ApiError, val onPositive: () -> Unit, val onNegative: () -> Unit)

data class HelpDialog(val onPositive: () -> Unit, val onCancel: () -> Unit)

/** The episode comment screen: the text being written, the order, the list and the dialog showing. */
data class ChapterCommentUiState(
    val body: String = "",
    val sortType: CommentSortType = CommentSortType.LATEST,
    val status: LoadStatus = LoadStatus.Idle,
    val comments: ChapterComments? = null,
    val error: ApiError? = null,
    val confirmDialog: ConfirmDialog? = null,
    val errorDialog: ErrorDialog? = null,
    val helpDialog: HelpDialog? = null
) {
    /**
     * Until a list is loaded, this gives a User with isLoggedIn and isRegistered false and no
     * email.
     */
    val user: User get() = comments?.user ?: User(isLoggedIn = false, isRegistered = false, email = null)

    /** Something written (at most 200 characters) and no load running. */
    val isPostable: Boolean get() = body.isNotBlank() && body.length <= 200 && !status.isLoading
}
