/*
 * Epoxy row model reused by several lists, where subclasses add their listeners in their own init
 * blocks. bind fills the row and wires the row and its delete button to the stored listeners.
 */
package jp.co.obnoto.mangapark.view.search.result.page.epoxy

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import com.bumptech.glide.Glide
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleIndex

/**
 * One title of a search result or the bookshelf: thumbnail, name and author; a tap hands on the
 * title's id, and so does the row's delete button, shown only when it has a listener.
 */
open class TitleIndexModel(
    private val titleIndex: TitleIndex,
    private val placeholder: Drawable? = null
) : EpoxyModel<View>() {
    private var clickListener: ((Int) -> Unit)? = null
    private var deleteListener: ((Int) -> Unit)? = null

    /**
     * Returns this type so the setters can be chained.
     */
    override fun id(key: CharSequence?): TitleIndexModel = apply { super.id(key) }

    fun onClick(listener: (titleId: Int) -> Unit) = apply { clickListener = listener }

    /**
     * Passing null removes the listener and hides the delete button on the next bind.
     */
    fun onDelete(listener: ((titleId: Int) -> Unit)?) = apply { deleteListener = listener }

    override fun getDefaultLayout() = R.layout.item_search_title

    override fun bind(view: View) {
        val thumbnail = view.findViewById<ImageView>(R.id.search_title_thumbnail)
        // An empty URL becomes null, so Glide loads nothing and shows the placeholder, if there is
        // one. The call also replaces any load left on a reused row.
        Glide.with(thumbnail).load(titleIndex.thumbnailUrl.ifEmpty { null }).placeholder(placeholder).into(thumbnail)
        view.findViewById<TextView>(R.id.search_title_name).text = titleIndex.name
        view.findViewById<TextView>(R.id.search_title_author).text = titleIndex.author
        view.setOnClickListener { clickListener?.invoke(titleIndex.id) }
        view.findViewById<View>(R.id.search_title_delete).run {
            visibility = if (deleteListener == null) View.GONE else View.VISIBLE
            setOnClickListener { deleteListener?.invoke(titleIndex.id) }
        }
    }
}
