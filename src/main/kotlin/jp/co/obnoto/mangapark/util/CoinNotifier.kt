/*
 * Passes coin results to CoinDialogHelper. An automatic charge is turned into a dialog that cannot
 * be cancelled.
 */
package jp.co.obnoto.mangapark.util

import android.app.Activity
import jp.co.obnoto.mangapark.data.model.Coin

/** Tells the reader the coins a call brought; CoinDialogHelper shows them. */
object CoinNotifier {

    /** [autoChargeStatus]: the coins came by themselves (a charge the reader did not start); the dialog stays until closed. */
    fun show(coinAmount: Coin, activity: Activity, autoChargeStatus: Boolean = false) =
        CoinDialogHelper.show(coinAmount, activity, cancelable = !autoChargeStatus)

    /**
     * The sum check here is the same one CoinDialogHelper.show makes, so a zero total shows
     * nothing either way.
     */
    fun notifyCoins(coin: Coin, activity: Activity, cancelable: Boolean) {
        if (coin.free + coin.bonus + coin.paid > 0) CoinDialogHelper.show(coin, activity, cancelable)
    }
}
