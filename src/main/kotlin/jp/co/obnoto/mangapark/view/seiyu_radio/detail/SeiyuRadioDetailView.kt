/*
 * Calls the radio detail presenter makes on its screen: loading, the loaded view data and its
 * ready signal, errors, the purchase dialog with a chapter and balance, opening the player, and
 * the reward offer.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.detail

import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.SeiyuRadioDetailViewData

/** The radio / voice-drama detail screen as its presenter drives it. */
interface SeiyuRadioDetailView {
    fun setLoading(isLoading: Boolean)
    fun onContentReady()
    fun onErrorDismissed()
    fun showViewData(viewData: SeiyuRadioDetailViewData)
    fun showError(error: StatusRuntimeException)
    fun showPurchaseDialog(chapter: Chapter, coin: Coin, item: BillingItem?)
    fun openPlayer(chapterId: Int, isFree: Boolean, isPurchase: Boolean, autoPlay: Boolean)
    fun openSkyflag()
}
