/*
 * Declares what the presenter can make the screen do: show items and progress, report errors, or
 * open other pages.
 */
package jp.co.obnoto.mangapark.view.billing

import androidx.annotation.StringRes
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.ParkRequest

/** The coin shop as its presenter drives it (BillingActivity). */
interface BillingView {
    fun setItems(items: List<BillingItem>)
    fun setLoading(isLoading: Boolean)
    /**
     * Unlike the other error forms, this one carries the failed request along.
     */
    fun showErrorDialog(error: ApiError, request: ParkRequest)
    fun showErrorResId(@StringRes messageId: Int)
    fun showErrorMessage(message: String)
    fun openSkyflag()
    fun openUrl(url: String)
}
