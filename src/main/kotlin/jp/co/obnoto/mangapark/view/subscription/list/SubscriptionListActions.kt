/*
 * Callbacks from the subscription list's screen, rows and dialogs to its presenter. Extending
 * LifecycleObserver lets an implementation be added to a Lifecycle as an observer.
 */
package jp.co.obnoto.mangapark.view.subscription.list

import androidx.lifecycle.LifecycleObserver
import jp.co.obnoto.mangapark.data.model.ParkRequest

/** What the subscription list's screen, list rows and dialogs ask of its presenter. */
interface SubscriptionListActions : LifecycleObserver {
    fun retry(request: ParkRequest)
    fun updatePaymentMethod()
    fun onHowToBannerClicked()
    fun onSubscriptionClick(productId: String)
    fun onTrialClick(itemId: Int)
    fun onReadClick(itemId: Int)
    fun onRestoreSubscriptionClick()
    fun onTermsClick()
    fun onPrivacyPolicyClick()
    fun onCancelSubscriptionClick()
}
