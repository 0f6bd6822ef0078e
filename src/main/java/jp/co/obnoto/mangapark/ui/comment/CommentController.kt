/*
 * Turns a CommentUiState into the comment list. A null state or a null posts list builds nothing,
 * and an empty list builds only a full-size empty message. Otherwise each post becomes a self or
 * other-user row, followed by a trailing space. Delete, report, like and reply taps go to
 * CommentViewModel with the post's postId.
 */
package jp.co.obnoto.mangapark.ui.comment

import com.airbnb.epoxy.TypedEpoxyController
import commentstate.CommentUiState
import commonmodels.EmptyMessageModel
import commonmodels.SpaceModel
import converter.toAvatarIcon
import itemmodels.OtherPostCommentModel
import itemmodels.SelfPostCommentModel
import jp.co.obnoto.mangapark.R

class CommentController(private val viewModel: CommentViewModel) :
    TypedEpoxyController<CommentUiState>() {

    override fun buildModels(page: CommentUiState?) {
        val comments = page ?: return
        // A null posts list builds nothing, while an empty list falls through to the empty message
        // below.
        val comment = comments.posts ?: return
        // 0件の時
        if (comment.isEmpty()) {
            EmptyMessageModel().apply {
                id("mangaCommentEmpty")
                title(R.string.no_comment)
                matchParent(true)
            }.addTo(this)
            // Returning here also skips the trailing space, so only the empty message is shown.
            return
        }
        // コメント一覧を描画
        comment.forEach { post ->
            when (post.isMine) {
                // 自分がコメントした場合
                true -> {
                    SelfPostCommentModel().apply {
                        // The self and other prefixes keep the ids distinct even if rows of both
                        // kinds share a postId.
                        id("selfPostView: ${post.postId}")
                        comment(post)
                        deleteButtonClick { _ ->
                            viewModel.showDeleteDialog(post.postId)
                        }
                    }.addTo(this)

                }
                // 他ユーザーがコメント投稿した場合
                false -> {
                    OtherPostCommentModel().apply {
                        id("otherPostView: ${post.postId}")
                        comment(post)
                        reportButtonClick { _ ->
                            viewModel.onClickReport(post.postId)
                        }
                        likeButtonClick { _ ->
                            viewModel.likeComment(post.postId)
                        }
                        otherUserReplyButtonClick { _ ->
                            // 他ユーザーがコメントした場合、返信ボタンをタップ時
                            if(!post.isReplied) {
                                viewModel.onClickReply(post.postId)
                            }
                        }
                        // The avatar comes from the page's profile, not from the post, so every
                        // other-user row gets the same icon.
                        avator(toAvatarIcon(comments.profile.avatarId))
                    }.addTo(this)
                }
            }
        }
        // スペースを描画
        SpaceModel().apply {
            id("space")
            padding(0)
            height(56)
        }.addTo(this)
    }

}
