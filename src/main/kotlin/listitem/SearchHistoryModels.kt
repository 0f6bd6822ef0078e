/*
 * Epoxy models for the search history list, all bound to one row layout that holds a text and a
 * button. On every bind, each model fully sets the text, the button's label, visibility and
 * listener, and the root view's click. This is needed because a recycled view may come from any of
 * the three models. Listeners are stored by builder setters and read at tap time.
 */
package listitem

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R

/** The search history's heading; its clear button shows while there is something to clear. */
open class SearchHistoryHeaderModel_ : EpoxyModel<View>() {
    /**
     * Starts true, so the clear button stays hidden until empty(false) is set.
     */
    private var empty = true
    private var clearClick: ((View) -> Unit)? = null

    override fun id(key: CharSequence?): SearchHistoryHeaderModel_ = apply { super.id(key) }
    fun empty(value: Boolean) = apply { empty = value }
    fun onClearClick(listener: (View) -> Unit) = apply { clearClick = listener }

    override fun getDefaultLayout() = R.layout.item_search_history_row

    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.search_history_text).setText(R.string.search_history_title)
        view.findViewById<Button>(R.id.search_history_button).apply {
            setText(R.string.search_history_clear)
            // GONE rather than INVISIBLE, so the hidden button takes no space in the row.
            visibility = if (empty) View.GONE else View.VISIBLE
            setOnClickListener { clearClick?.invoke(it) }
        }
        // The heading is not tappable; this clears a keyword row's listener left on a reused view.
        view.setOnClickListener(null)
    }

    /**
     * Listeners are not compared, so only a change of empty makes the heading rebind.
     */
    override fun equals(other: Any?) = other is SearchHistoryHeaderModel_ && super.equals(other) && other.empty == empty
    override fun hashCode() = 31 * super.hashCode() + empty.hashCode()
}

/** The search history's row when no keyword is kept. */
open class SearchHistoryEmptyModel_ : EpoxyModel<View>() {
    override fun getDefaultLayout() = R.layout.item_search_history_row

    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.search_history_text).setText(R.string.search_history_empty)
        // Hides the button that a heading or keyword row may have made visible on this view.
        view.findViewById<Button>(R.id.search_history_button).visibility = View.GONE
        view.setOnClickListener(null)
    }
}

/** A kept keyword: a tap searches it again, its button deletes it. */
open class SearchKeywordModel_ : EpoxyModel<View>() {
    private var keyword = ""
    private var click: ((View) -> Unit)? = null
    private var deleteClick: ((View) -> Unit)? = null

    override fun id(key: CharSequence?): SearchKeywordModel_ = apply { super.id(key) }
    fun keyword(value: String) = apply { keyword = value }
    fun onClick(listener: (View) -> Unit) = apply { click = listener }
    fun onDeleteClick(listener: (View) -> Unit) = apply { deleteClick = listener }

    override fun getDefaultLayout() = R.layout.item_search_history_row

    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.search_history_text).text = keyword
        view.findViewById<Button>(R.id.search_history_button).apply {
            setText(R.string.search_history_delete)
            // Set explicitly because a recycled heading or empty row may have hidden the button.
            visibility = View.VISIBLE
            setOnClickListener { deleteClick?.invoke(it) }
        }
        // A tap on the row and a tap on its button go to separate listeners.
        view.setOnClickListener { click?.invoke(it) }
    }

    /**
     * The listeners are left out, so only a changed keyword counts as a change.
     */
    override fun equals(other: Any?) = other is SearchKeywordModel_ && super.equals(other) && other.keyword == keyword
    override fun hashCode() = 31 * super.hashCode() + keyword.hashCode()
}
