/*
 * Declares the actions the presenter serves; because it is a LifecycleObserver, it can be
 * registered on the screen's lifecycle.
 */
package jp.co.obnoto.mangapark.view.billing

import androidx.lifecycle.LifecycleObserver
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.ParkRequest

/** What the coin shop's screen and list ask of its presenter. */
interface BillingContract : LifecycleObserver {
    fun purchase(item: BillingItem)
    fun onRewardClicked()
    fun onTokuteiClicked()
    fun retry(request: ParkRequest)
}
