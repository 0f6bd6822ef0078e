/*
 * Epoxy model for the subscription list's footer; each bind points its four buttons at the
 * matching SubscriptionListActions call.
 */
package jp.co.obnoto.mangapark.view.subscription.list.item

import android.view.View
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.view.subscription.list.SubscriptionListActions

/** The subscription list's footer: restore, terms, privacy policy, cancelling a subscription. */
class SubscriptionFooterModel(private val presenter: SubscriptionListActions) : EpoxyModel<View>() {

    override fun getDefaultLayout() = R.layout.item_subscription_footer

    /**
     * Listeners are set on every bind, replacing any a recycled footer had, and each one calls the
     * presenter given at construction.
     */
    override fun bind(view: View) {
        view.findViewById<View>(R.id.subscription_restore).setOnClickListener { presenter.onRestoreSubscriptionClick() }
        view.findViewById<View>(R.id.subscription_terms).setOnClickListener { presenter.onTermsClick() }
        view.findViewById<View>(R.id.subscription_privacy_policy).setOnClickListener { presenter.onPrivacyPolicyClick() }
        view.findViewById<View>(R.id.subscription_cancel).setOnClickListener { presenter.onCancelSubscriptionClick() }
    }
}
