/*
 * Epoxy models for one comment row, all using item_manga_comment. The base model fills in the
 * name, the text and the like count, and hides every action button. Each subclass then turns on
 * only the buttons it has listeners for. Settings are plain fields set in the builder block before
 * addTo and read in bind.
 */
package jp.co.obnoto.mangapark.ui.comment.chapter

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R

/** An episode comment row (item_manga_comment): who wrote it, the text (or a hidden notice), its likes. */
abstract class PostCommentModel : EpoxyModel<View>() {
    /**
     * This has no default, so binding before comment(...) throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var comment: ChapterComment

    fun comment(comment: ChapterComment) {
        this.comment = comment
    }

    override fun getDefaultLayout() = R.layout.item_manga_comment

    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.comment_user).text = comment.userName
        view.findViewById<TextView>(R.id.comment_body).text =
            if (comment.isHidden) view.context.getString(R.string.chapter_comment_hidden) else comment.body
        // The like count fills chapter_comment_like's format argument.
        view.findViewById<TextView>(R.id.comment_like).text = view.context.getString(R.string.chapter_comment_like, comment.likeCount)
        // Reset these first so that a recycled view that showed another row's buttons starts with
        // all three gone.
        listOf(R.id.comment_delete, R.id.comment_report, R.id.comment_hide).forEach {
            view.findViewById<View>(it).visibility = View.GONE
        }
    }

    /**
     * A null listener leaves the button GONE and clears its click handler; a non-null one shows
     * the button.
     */
    protected fun View.button(id: Int, listener: View.OnClickListener?) = findViewById<View>(id).apply {
        visibility = if (listener != null) View.VISIBLE else View.GONE
        setOnClickListener(listener)
    }
}

/** The reader's own comment: a tap asks to hide it. */
class SelfPostCommentModel : PostCommentModel() {
    private var onClick: View.OnClickListener? = null

    fun onClickListener(listener: View.OnClickListener) {
        onClick = listener
    }

    override fun bind(view: View) {
        super.bind(view)
        // Only the hide button can appear here, and only if onClickListener was called.
        view.button(R.id.comment_hide, onClick)
    }
}

/** Another reader's comment: like (signed-in readers), report, hide. */
class OtherPostCommentModel : PostCommentModel() {
    private var isLoggedIn = false
    private var onLike: View.OnClickListener? = null
    private var onReport: View.OnClickListener? = null
    private var onDelete: View.OnClickListener? = null

    fun isLoggedIn(isLoggedIn: Boolean) {
        this.isLoggedIn = isLoggedIn
    }

    fun onLikeClickListener(listener: View.OnClickListener) {
        onLike = listener
    }

    fun onReportClickListener(listener: View.OnClickListener) {
        onReport = listener
    }

    fun onDeleteClickListener(listener: View.OnClickListener) {
        onDelete = listener
    }

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<View>(R.id.comment_like).apply {
            // Signed-out readers see a disabled like button, but the listener is still attached.
            isEnabled = isLoggedIn
            setOnClickListener(onLike)
        }
        view.button(R.id.comment_report, onReport)
        // onDelete drives the hide button.
        view.button(R.id.comment_hide, onDelete)
    }
}

fun EpoxyController.selfPostCommentModel(block: SelfPostCommentModel.() -> Unit) =
    SelfPostCommentModel().apply(block).addTo(this)

fun EpoxyController.otherPostCommentModel(block: OtherPostCommentModel.() -> Unit) =
    OtherPostCommentModel().apply(block).addTo(this)
