/*
 * A banner whose only bound state is its click target, set through a fluent setter; its content
 * comes from its layout.
 */
package jp.co.obnoto.mangapark

import android.view.View
import com.airbnb.epoxy.EpoxyModel

/** The banner that leads to the subscription list. */
class SubscriptionBannerModel : EpoxyModel<View>() {
    private var clickListener: View.OnClickListener? = null

    override fun id(key: CharSequence?): SubscriptionBannerModel = apply { super.id(key) }
    fun onClick(listener: View.OnClickListener?) = apply { clickListener = listener }

    override fun getDefaultLayout() = R.layout.item_subscription_banner

    override fun bind(view: View) {
        // A null listener clears the handler a recycled view kept from an earlier binding.
        view.setOnClickListener(clickListener)
    }
}
