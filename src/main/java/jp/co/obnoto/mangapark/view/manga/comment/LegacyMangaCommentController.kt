/*
 * Builds the Epoxy row list for a comment screen from a list of Comment. A null list builds
 * nothing, and an empty list builds one empty-state row. Otherwise each comment becomes a self or
 * other comment row followed by a divider, and a spacer ends the list. Every row callback forwards
 * to the presenter given in the constructor.
 */
package jp.co.obnoto.mangapark.view.manga.comment

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.DividerModel
import jp.co.obnoto.mangapark.MangaCommentEmptyModel
import jp.co.obnoto.mangapark.SpaceModel
import jp.co.obnoto.mangapark.data.model.Comment
import jp.co.obnoto.mangapark.view.manga.comment.item.OtherCommentModel
import jp.co.obnoto.mangapark.view.manga.comment.item.SelfCommentModel

class LegacyMangaCommentController(val presenter: MangaCommentPresenter) : TypedEpoxyController<List<Comment>>() {
    override fun buildModels(data: List<Comment>?) {
        data?.let { comments ->
            if (comments.isEmpty()) {
                MangaCommentEmptyModel()
                    .id("mangaCommentEmpty")
                    .addTo(this)
            } else {
                for (comment in comments) {
                    // isMine picks the self row, which only offers delete; other users' rows also
                    // wire report, hide and like toggle.
                    if (comment.isMine) {
                        SelfCommentModel(comment)
                            .id("selfPostView: ${comment.id}")
                            .onDeleteClick { commentId ->
                                presenter.onDeleteClick(commentId)
                            }
                            .addTo(this)

                        // modelCountBuiltSoFar is the number of models added so far, so every
                        // divider in one build gets a distinct id; for example, the divider after
                        // the first row gets id 1.
                        DividerModel()
                            .id(modelCountBuiltSoFar)
                            .addTo(this)
                    } else {
                        OtherCommentModel(comment)
                            .id("otherPostView: ${comment.id}")
                            .onDeleteClick { commentId ->
                                presenter.onDeleteClick(commentId)
                            }
                            .onReportClick { commentId ->
                                presenter.onReportClick(commentId)
                            }
                            .onHideClick { commentId ->
                                presenter.onHideClick(commentId)
                            }
                            .onLikeToggle { myLike, commentId ->
                                presenter.onLikeToggled(myLike, commentId)
                            }
                            .addTo(this)

                        DividerModel()
                            .id(modelCountBuiltSoFar)
                            .addTo(this)
                    }
                }

                addSpace(56)
            }
        }
    }

    /**
     * Adds a zero-width spacer keyed by the running model count; the height defaults to 8 when the
     * caller gives none.
     */
    private fun addSpace(height: Int = 8) {
        SpaceModel()
            .id(modelCountBuiltSoFar)
            .width(0)
            .height(height)
            .addTo(this)
    }
}
