/*
 * Two zenwa cells built with chained setters on top of TitleCellModel. item is lateinit, so item()
 * must be called before the cell is drawn, or imageUrl and caption throw. ZenwaTopModel swaps in
 * the banner layout to draw wide. ZenwaRenewalModel runs the base binding first and then adds a
 * long press.
 */
package jp.co.obnoto.mangapark.ui.zenwa

import android.view.View
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.TitleCellModel

/** A leading title of the zenwa tab, shown wide. */
class ZenwaTopModel : TitleCellModel() {
    private lateinit var item: ZenwaItem.Top

    /**
     * The Epoxy id is built from the key and the index together, so rows that share a key still
     * get different ids by position.
     */
    fun id(key: String, index: Int) = apply { id(key, index.toLong()) }
    fun item(item: ZenwaItem.Top) = apply { this.item = item }
    fun onClick(listener: (View) -> Unit) = apply { clickListener = View.OnClickListener(listener) }

    override fun getDefaultLayout() = R.layout.item_banner
    override fun imageUrl() = item.thumbnailUrl
    override fun caption(view: View) = item.title
}

/** A renewed title of the zenwa tab; a long press opens the title itself. */
class ZenwaRenewalModel : TitleCellModel() {
    private lateinit var item: ZenwaItem.Renewal
    private var longClickListener: ((View) -> Unit)? = null

    fun id(key: String, index: Int) = apply { id(key, index.toLong()) }
    fun item(item: ZenwaItem.Renewal) = apply { this.item = item }
    fun onClick(listener: (View) -> Unit) = apply { clickListener = View.OnClickListener(listener) }
    fun onLongClick(listener: (View) -> Unit) = apply { longClickListener = listener }

    override fun imageUrl() = item.thumbnailUrl
    /**
     * Fills the zenwa_renewal string with the title and the count, in that order.
     */
    override fun caption(view: View) = view.context.getString(R.string.zenwa_renewal, item.title, item.number)

    override fun bind(view: View) {
        super.bind(view)
        // The long press is consumed (true) only when a listener is set. Otherwise it returns
        // false and the press is passed on.
        view.setOnLongClickListener { v -> longClickListener?.let { it(v); true } ?: false }
    }
}
