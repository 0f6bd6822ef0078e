/*
 * Shows the reader's free, bonus and paid coins in a dialog with only an OK button. The other
 * entry points all forward to show.
 */
package jp.co.obnoto.mangapark.util

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Coin

/** Shows the coin balance after coins changed. */
object CoinDialogHelper {

    /** Shows the coins a call brought, when it brought any. */
    fun show(coin: Coin, activity: Activity, cancelable: Boolean = true) {
        // The check uses the sum of the three counts, so 0, 5, 0 shows the dialog and 0, 0, 0
        // shows nothing. Nothing is shown while the activity is finishing.
        if (activity.isFinishing || coin.free + coin.bonus + coin.paid <= 0) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.coin_dialog_title)
            .setMessage(activity.getString(R.string.coin_dialog_message, coin.free, coin.bonus, coin.paid))
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * This version always makes the dialog cancelable.
     */
    fun showCoinDialog(coin: Coin, activity: Activity) = show(coin, activity)

    fun notifyCoins(coin: Coin, activity: Activity, cancelable: Boolean) = show(coin, activity, cancelable)

    fun showWarningDialog(coin: Coin, activity: Activity) = show(coin, activity)
}
