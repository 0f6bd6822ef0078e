/*
 * One subscribable magazine as the list shows it. price is kept as the display string the server
 * sends, and status is one of three states that SubscriptionState maps by constant name.
 */
package jp.co.obnoto.mangapark.data.model.view.subscription

/** A magazine of the subscription list: its store product and price, the chapters to try or read, and this account's state. */
data class SubscriptionMagazine(
    val id: Int,
    val name: String,
    val productId: String,
    val price: String,
    val status: Status,
    val trialChapterId: Int,
    val latestChapterId: Int
) {
    enum class Status {
        NONE,
        AVAILABLE,
        SUBSCRIBED
    }
}
