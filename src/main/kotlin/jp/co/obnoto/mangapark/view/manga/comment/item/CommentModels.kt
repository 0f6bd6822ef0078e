/*
 * Defines Epoxy rows for title comments. The base model fills in the writer, the body (replaced by
 * a hidden notice when the comment is hidden) and the like label. It then hides every action
 * button. Each subclass shows only the buttons it supports and wires them to callbacks set through
 * chained setters before the model is added. Equality includes the comment, so a changed comment
 * makes Epoxy rebind its row.
 */
package jp.co.obnoto.mangapark.view.manga.comment.item

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Comment

/** A comment row: who wrote it, the text (or a hidden notice) and its likes. */
abstract class CommentModel(protected val comment: Comment) : EpoxyModel<View>() {
    override fun getDefaultLayout() = R.layout.item_manga_comment

    /**
     * All four buttons are hidden first because Epoxy reuses row views. A view last bound to an
     * OtherCommentModel would otherwise keep its like, report and hide buttons when reused for a
     * SelfCommentModel.
     */
    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.comment_user).text = comment.userName
        view.findViewById<TextView>(R.id.comment_body).text =
            if (comment.isHidden) view.context.getString(R.string.comment_hidden) else comment.body
        // The like string gets likeCount as its format argument, and myLike picks the liked or the
        // plain wording.
        view.findViewById<TextView>(R.id.comment_like).text = view.context.getString(
            if (comment.myLike) R.string.comment_liked else R.string.comment_like, comment.likeCount
        )
        listOf(R.id.comment_like, R.id.comment_delete, R.id.comment_report, R.id.comment_hide).forEach {
            view.findViewById<View>(it).visibility = View.GONE
        }
    }

    // Epoxy rebinds a row when its model differs: a like, hide or report changes the comment.
    override fun equals(other: Any?) = other is CommentModel && super.equals(other) && other.comment == comment
    /**
     * Mixes the comment's hash into the base hash, so two models that equals calls equal also hash
     * equal.
     */
    override fun hashCode() = 31 * super.hashCode() + comment.hashCode()

    /**
     * Shows the button and sets its click action. The action runs the callback held at click time,
     * not one copied at bind time.
     */
    protected fun View.button(id: Int, action: () -> Unit) = findViewById<View>(id).apply {
        visibility = View.VISIBLE
        setOnClickListener { action() }
    }
}

/** The reader's own comment: it can be deleted. */
class SelfCommentModel(comment: Comment) : CommentModel(comment) {
    private var onDelete: (Int) -> Unit = {}

    /**
     * Narrows the return type so a chain such as id(key).onDeleteClick(listener) still reaches
     * this class's setters.
     */
    override fun id(key: CharSequence?): SelfCommentModel = apply { super.id(key) }

    /**
     * Until a listener is set, a delete tap does nothing, because the field starts as an empty
     * lambda.
     */
    fun onDeleteClick(listener: (Int) -> Unit) = apply { onDelete = listener }

    override fun bind(view: View) {
        super.bind(view)
        view.button(R.id.comment_delete) { onDelete(comment.id) }
    }
}

/** Another reader's comment: it can be liked, reported, hidden or deleted. */
class OtherCommentModel(comment: Comment) : CommentModel(comment) {
    private var onDelete: (Int) -> Unit = {}
    private var onReport: (Int) -> Unit = {}
    private var onHide: (Int) -> Unit = {}
    private var onLike: (Boolean, Int) -> Unit = { _, _ -> }

    override fun id(key: CharSequence?): OtherCommentModel = apply { super.id(key) }

    fun onDeleteClick(listener: (Int) -> Unit) = apply { onDelete = listener }

    fun onReportClick(listener: (Int) -> Unit) = apply { onReport = listener }

    fun onHideClick(listener: (Int) -> Unit) = apply { onHide = listener }

    fun onLikeToggle(listener: (Boolean, Int) -> Unit) = apply { onLike = listener }

    override fun bind(view: View) {
        super.bind(view)
        // Passes myLike as it was before the tap. For a comment the reader already likes, the
        // listener gets (true, id).
        view.button(R.id.comment_like) { onLike(comment.myLike, comment.id) }
        view.button(R.id.comment_report) { onReport(comment.id) }
        view.button(R.id.comment_hide) { onHide(comment.id) }
    }
}
