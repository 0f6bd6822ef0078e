/*
 * An Epoxy row for one BillingItem: the id keys it in the list, equality that includes the item
 * decides when Epoxy rebinds, and bind writes the text.
 */
package jp.co.obnoto.mangapark.view.billing.item

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.BillingItem

/** A regular coin item of the coin shop; a tap hands the item to [onItemClick]'s listener. */
class BillingItemModel(private val item: BillingItem) : EpoxyModel<View>() {

    private var onItemClick: ((BillingItem) -> Unit)? = null

    override fun getDefaultLayout() = R.layout.item_billing

    override fun id(key: CharSequence?): BillingItemModel = apply { super.id(key) }

    fun onItemClick(listener: (BillingItem) -> Unit) = apply { onItemClick = listener }

    /**
     * The layout's root must be a TextView; a paidCoinName "100 coins" with pr "bonus" shows "100
     * coins bonus".
     */
    override fun bind(view: View) {
        (view as TextView).text = "${item.paidCoinName} ${item.pr}"
        view.setOnClickListener { onItemClick?.invoke(item) }
    }

    /**
     * The click listener is not compared, so changing only the listener does not make Epoxy
     * rebind.
     */
    override fun equals(other: Any?) = other is BillingItemModel && other.item == item && super.equals(other)

    override fun hashCode() = 31 * super.hashCode() + item.hashCode()
}
