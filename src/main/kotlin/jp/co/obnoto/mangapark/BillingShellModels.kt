/*
 * Binds three coin-shop rows whose content comes from their layouts. Code sets only a click target
 * and, for the time sale, one line of text. Listeners are excluded from hashing, so Epoxy diffs
 * these rows only on their other attributes.
 */
package jp.co.obnoto.mangapark

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelClass
import jp.co.obnoto.mangapark.data.model.BillingItem

/** The coin shop's banner that offers coins for watching a movie. */
@EpoxyModelClass
abstract class BillingRewardModel : EpoxyModel<View>() {
    /**
     * lateinit: the caller must set it before the row binds, or Kotlin throws on the first bind.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    lateinit var onClickListener: View.OnClickListener

    override fun getDefaultLayout() = R.layout.item_billing_reward

    override fun bind(view: View) {
        view.setOnClickListener(onClickListener)
    }
}

/** The link to the specified-commercial-transactions page. */
@EpoxyModelClass
abstract class BillingTokuteiModel : EpoxyModel<View>() {
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    lateinit var onClickListener: View.OnClickListener

    override fun getDefaultLayout() = R.layout.item_billing_tokutei

    override fun bind(view: View) {
        view.setOnClickListener(onClickListener)
    }
}

/** The time-sale coin item shown above the regular ones. */
@EpoxyModelClass
abstract class TimeSaleBillingModel : EpoxyModel<View>() {
    /**
     * Compared in the diff, so a changed item rebinds the row.
     */
    @EpoxyAttribute
    lateinit var item: BillingItem

    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    lateinit var onClickListener: View.OnClickListener

    override fun getDefaultLayout() = R.layout.item_billing

    /**
     * The layout's root must be a TextView for this cast. The text joins name, time-sale price and
     * promotion with single spaces, so "100", "120" and "sale" give "100 120 sale".
     */
    override fun bind(view: View) {
        (view as TextView).text = "${item.paidCoinName} ${item.paidCoinPriceForTimeSale} ${item.timeSalePr}"
        view.setOnClickListener(onClickListener)
    }
}
