/*
 * Epoxy models for the read log list. Both draw into the same item layout, whose root view is cast
 * to a TextView. The empty row shows a fixed string and takes no taps. The title row shows the
 * title and forwards taps to the listener set through its builder-style setters.
 */
package listitem

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R

/** The read log's row when nothing was read yet. */
open class ReadLogEmptyModel_ : EpoxyModel<View>() {
    override fun getDefaultLayout() = R.layout.item_read_log

    override fun bind(view: View) {
        (view as TextView).setText(R.string.read_log_empty)
        // Clears a listener that a title row may have left on this recycled view.
        view.setOnClickListener(null)
    }
}

/** A title of the read log; a tap goes to [onClick]. */
open class ReadLogTitleModel_ : EpoxyModel<View>() {
    private var title = ""
    private var thumbnailUrl = ""
    private var click: ((View) -> Unit)? = null

    override fun id(key: CharSequence?): ReadLogTitleModel_ = apply { super.id(key) }
    fun title(value: String) = apply { title = value }
    fun thumbnailUrl(value: String) = apply { thumbnailUrl = value }
    fun onClick(listener: (View) -> Unit) = apply { click = listener }

    override fun getDefaultLayout() = R.layout.item_read_log

    override fun bind(view: View) {
        (view as TextView).text = title
        // The lambda reads click at tap time, so a listener set after bind is still used.
        view.setOnClickListener { click?.invoke(it) }
    }

    /**
     * Drops the listener so that a recycled view no longer calls into this model.
     */
    override fun unbind(view: View) = view.setOnClickListener(null)

    /**
     * thumbnailUrl is compared even though bind never shows it. The click listener is not
     * compared, so a model whose only change is its listener counts as equal.
     */
    override fun equals(other: Any?) = other is ReadLogTitleModel_ && super.equals(other) && other.title == title && other.thumbnailUrl == thumbnailUrl
    override fun hashCode() = 31 * (31 * super.hashCode() + title.hashCode()) + thumbnailUrl.hashCode()
}
