/*
 * Builds the comment screen's model from a CommentListResponse. The title's id, name and colour go
 * into Manga. Each response comment is copied field by field into a Comment, keeping the
 * response's order.
 */
package jp.co.obnoto.mangapark.data.model.view

import jp.co.obnoto.mangapark.data.model.Comment
import proto.comment.model.CommentListResponse
import proto.common.model.ColorModel

/** The comment screen's data: the title (name, theme colour) and its comments in the asked order. */
data class CommentListData(val manga: Manga, val comments: List<Comment>) {

    data class Manga(val titleId: Int, val name: String, val color: ColorModel)

    companion object {
        fun from(response: CommentListResponse) = CommentListData(
            Manga(response.titleId, response.titleName, response.color),
            response.commentsList.map {
                // An empty comments list gives an empty list here, not null.
                Comment(it.id, it.userName, it.body, it.likeCount, it.myLike, it.isMine, it.isHidden, it.createdAt)
            }
        )
    }
}
