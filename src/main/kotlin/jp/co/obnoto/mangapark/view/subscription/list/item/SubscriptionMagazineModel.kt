/*
 * Renders one subscription-list magazine row with Epoxy and forwards its taps to
 * SubscriptionListActions. bind reads the magazine's status once. From it, bind picks the price
 * text, the action label and which presenter call the action button makes. The trial button always
 * opens the trial chapter. equals and hashCode include the magazine, so Epoxy's diffing treats a
 * row with different magazine data as changed and binds it again.
 */
package jp.co.obnoto.mangapark.view.subscription.list.item

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.view.subscription.SubscriptionMagazine
import jp.co.obnoto.mangapark.view.subscription.list.SubscriptionListActions

/** A magazine of the subscription list: subscribe (or read, once subscribed) and try its free chapter. */
class SubscriptionMagazineModel(
    private val magazine: SubscriptionMagazine,
    private val presenter: SubscriptionListActions
) : EpoxyModel<View>() {

    override fun getDefaultLayout() = R.layout.item_subscription_magazine

    override fun bind(view: View) {
        // This is read once per bind, and the click listener below captures it, so a status change
        // takes effect only when the row is bound again.
        val subscribed = magazine.status == SubscriptionMagazine.Status.SUBSCRIBED
        view.findViewById<TextView>(R.id.subscription_magazine_name).text = magazine.name
        view.findViewById<TextView>(R.id.subscription_magazine_price).text =
            if (subscribed) view.context.getString(R.string.subscription_subscribed) else magazine.price
        view.findViewById<TextView>(R.id.subscription_magazine_action).apply {
            setText(if (subscribed) R.string.subscription_read else R.string.subscription_subscribe)
            setOnClickListener {
                if (subscribed) presenter.onReadClick(magazine.latestChapterId) else presenter.onSubscriptionClick(magazine.productId)
            }
        }
        view.findViewById<TextView>(R.id.subscription_magazine_trial).setOnClickListener {
            presenter.onTrialClick(magazine.trialChapterId)
        }
    }

    override fun equals(other: Any?) = other is SubscriptionMagazineModel && other.magazine == magazine && super.equals(other)

    override fun hashCode() = 31 * super.hashCode() + magazine.hashCode()
}
