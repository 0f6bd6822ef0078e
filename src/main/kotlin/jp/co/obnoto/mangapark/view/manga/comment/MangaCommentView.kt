/*
 * The calls the comment presenter makes on its screen: drawing the list, opening menus and
 * confirmations, and reporting gRPC failures. Each failure report carries the comment id or the
 * posted body it concerns.
 */
package jp.co.obnoto.mangapark.view.manga.comment

import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.data.model.view.CommentListData
import proto.comment.model.CommentSort

/** The title comment screen as its presenter drives it (LegacyMangaCommentActivity). */
interface MangaCommentView {
    fun render(viewData: CommentListData)
    /**
     * Redraws the comments; shouldScrollToTop decides whether the list jumps back to its first
     * item.
     */
    fun renderComments(viewData: CommentListData, shouldScrollToTop: Boolean)
    fun showSortMenu(sortType: CommentSort.SortType)
    fun showCommentHelp()
    fun showLoadError(exception: StatusRuntimeException)
    fun showPostError(exception: StatusRuntimeException, body: String)
    fun showCommentError(exception: StatusRuntimeException, commentId: Int)
    fun showDeleteConfirm(commentId: Int)
    fun showReportConfirm(commentId: Int)
    fun showHideConfirm(commentId: Int)
    fun showHideError(exception: StatusRuntimeException, commentId: Int)
    fun showLikeError(exception: StatusRuntimeException, commentId: Int)
    /**
     * Shows or hides the progress indicator while a request runs.
     */
    fun setProgressVisible(visible: Boolean)
}
