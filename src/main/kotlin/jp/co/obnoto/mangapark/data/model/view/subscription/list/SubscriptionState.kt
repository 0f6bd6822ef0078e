/*
 * Builds the subscription list's model from a SubscriptionItemsResponse. The banner and help URLs
 * are wrapped and the on-hold flag is copied. Each response magazine becomes a
 * SubscriptionMagazine, in the response's order.
 */
package jp.co.obnoto.mangapark.data.model.view.subscription.list

import jp.co.obnoto.mangapark.data.model.view.subscription.SubscriptionMagazine
import proto.api.billing.SubscriptionItemsResponse

/** What the subscription list shows: the how-to banner, the magazines, and whether a subscription is on hold. */
data class SubscriptionState(
    val banner: Banner,
    val monthly: Monthly,
    val isOnHold: Boolean,
    val magazines: List<SubscriptionMagazine>
) {
    data class Banner(val url: String)

    /** The monthly subscription's help page. */
    data class Monthly(val helpUrl: String)

    companion object {
        fun from(response: SubscriptionItemsResponse) = SubscriptionState(
            banner = Banner(response.bannerUrl),
            monthly = Monthly(response.helpUrl),
            isOnHold = response.onHold,
            magazines = response.magazinesList.map {
                // Status is matched by constant name, so only a response status named NONE,
                // AVAILABLE or SUBSCRIBED keeps its meaning. Any other name falls back to NONE, so
                // renaming a constant on either side silently turns that status into NONE.
                SubscriptionMagazine(
                    id = it.id,
                    name = it.name,
                    productId = it.productId,
                    price = it.price,
                    status = SubscriptionMagazine.Status.values().firstOrNull { s -> s.name == it.status.name }
                        ?: SubscriptionMagazine.Status.NONE,
                    trialChapterId = it.trialChapterId,
                    latestChapterId = it.latestChapterId
                )
            }
        )
    }
}
