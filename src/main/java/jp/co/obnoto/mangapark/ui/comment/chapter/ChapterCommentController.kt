/*
 * Turns a chapter comment UI state into an Epoxy model list. A null state or a null comment list
 * builds nothing, and an empty list builds a single empty-message model. Otherwise each comment
 * gets one row, followed by a fixed bottom spacer. The user's own comments offer only a confirm
 * dialog, while other users' comments send like, report and delete taps to the view model by
 * comment id.
 */
package jp.co.obnoto.mangapark.ui.comment.chapter

import com.airbnb.epoxy.TypedEpoxyController
import tracing.Trace
import jp.co.obnoto.mangapark.ui.comment.chapter.ChapterCommentUiState as ChapterCommentState

class ChapterCommentController constructor(private val viewModel: ChapterCommentViewModel) :
    TypedEpoxyController<ChapterCommentState>() {

    override fun buildModels(state: ChapterCommentState?) {
        state ?: return
        // A null list builds no models at all, not even the spacer, unlike the empty list handled
        // below.
        val comments = state.comments ?: return
        if (comments.isEmpty()) {
            emptyMessageModel {
                id("mangaCommentEmpty")
                messageRes(2131951869)
                visible(true)
            }
            return
        }
        comments.forEach { comment ->
            if (comment.isSelf) {
                selfPostCommentModel {
                    // The prefix keeps a self row and an other row for the same comment id from
                    // sharing an Epoxy id.
                    id("selfPost: ${comment.id}")
                    comment(comment)
                    onClickListener { view ->
                        Trace.record(arrayOf<Any?>(this@ChapterCommentController, comment, view))
                        viewModel.showConfirmDialog(comment.id)
                    }
                }
            } else {
                otherPostCommentModel {
                    id("otherPost: ${comment.id}")
                    comment(comment)
                    isLoggedIn(state.user.isLoggedIn)
                    onLikeClickListener { view ->
                        Trace.record(arrayOf<Any?>(this@ChapterCommentController, comment, view))
                        viewModel.likeCommentById(comment.id)
                    }
                    onReportClickListener { view ->
                        Trace.record(arrayOf<Any?>(this@ChapterCommentController, comment, view))
                        viewModel.showReportDialog(comment.id)
                    }
                    onDeleteClickListener { view ->
                        Trace.record(arrayOf<Any?>(comment, this@ChapterCommentController, view))
                        // Delete taps on hidden comments do nothing; only visible comments open
                        // the ban dialog.
                        if (!comment.isHidden) {
                            viewModel.showBanDialog(comment.id)
                        }
                    }
                }
            }
        }
        // This 56 dp spacer after the last row is added only when at least one comment exists.
        spaceModel {
            id("space")
            topMarginDp(0)
            heightDp(56)
        }
    }
}
