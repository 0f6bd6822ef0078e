/*
 * Calls the subscription list presenter makes on its screen: loading, the subscription state,
 * messages, and opening settings, terms, privacy, how-to pages and episodes. showError carries the
 * failed ParkRequest, which is the type SubscriptionListActions.retry takes back.
 */
package jp.co.obnoto.mangapark.view.subscription.list

import androidx.annotation.StringRes
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.subscription.list.SubscriptionState

/** The subscription list as its presenter drives it (SubscriptionListActivity). */
interface SubscriptionListView {
    fun setLoading(isLoading: Boolean)
    fun showSubscriptionState(state: SubscriptionState)
    fun showError(error: ApiError, request: ParkRequest)
    fun showMessage(@StringRes messageRes: Int)
    fun openSubscriptionSettings(url: String)
    fun openTerms(url: String)
    fun openPrivacyPolicy(url: String)
    fun openHowToSubscription(url: String)
    fun openEpisode(id: Int, isTrial: Boolean, isSubscribe: Boolean, genre: TitleGenre)
}
