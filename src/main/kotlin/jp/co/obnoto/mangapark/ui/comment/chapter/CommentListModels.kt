/*
 * Two small Epoxy row models, each added to a controller through its builder extension. Both keep
 * their settings in plain fields that bind copies onto the view. Every setting must therefore be
 * made inside the builder block, which runs before addTo.
 */
package jp.co.obnoto.mangapark.ui.comment.chapter

import android.content.res.Resources
import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.util.ColorUtil

/**
 * The empty list's message. The message ids the first commit gives as numbers belong to another
 * build's resource table; one this build lacks shows the comment list's empty message instead.
 */
class EmptyMessageModel : EpoxyModel<TextView>() {
    private var messageRes = 0
    private var visible = true

    fun messageRes(messageRes: Int) {
        this.messageRes = messageRes
    }

    fun visible(visible: Boolean) {
        this.visible = visible
    }

    override fun getDefaultLayout() = R.layout.item_empty_message

    override fun bind(view: TextView) {
        // A messageRes with no string in this build throws NotFoundException and falls back to
        // chapter_comment_empty; the default 0 does the same.
        view.text = try {
            view.resources.getText(messageRes)
        } catch (e: Resources.NotFoundException) {
            view.resources.getText(R.string.chapter_comment_empty)
        }
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

fun EpoxyController.emptyMessageModel(block: EmptyMessageModel.() -> Unit) =
    EmptyMessageModel().apply(block).addTo(this)

/** A blank gap: [heightDp] below a [topMarginDp] margin. */
class SpaceModel : EpoxyModel<View>() {
    private var topMarginDp = 0
    private var heightDp = 0

    fun topMarginDp(dp: Int) {
        topMarginDp = dp
    }

    fun heightDp(dp: Int) {
        heightDp = dp
    }

    override fun getDefaultLayout() = R.layout.item_space

    override fun bind(view: View) {
        // The margin is folded into the height: topMarginDp 8 and heightDp 16 give a view 24 dp
        // tall, converted by ColorUtil.dpToPx.
        view.layoutParams = view.layoutParams.apply { height = ColorUtil.dpToPx(view.context, topMarginDp + heightDp) }
    }
}

fun EpoxyController.spaceModel(block: SpaceModel.() -> Unit) =
    SpaceModel().apply(block).addTo(this)
