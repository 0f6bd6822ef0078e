package dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import entity.CoinChange
import jp.co.obnoto.mangapark.R

/** Tells the coins the balance gained (CoinNotification). */
class CoinPairDialog(context: Context, change: CoinChange) {
    private val dialog = AlertDialog.Builder(context)
        .setTitle(R.string.coin_pair_title)
        .setMessage(
            (change as? CoinChange.Gained)?.let {
                context.getString(R.string.coin_pair_message, it.free, it.bonus, it.paid)
            }
        )
        .setPositiveButton(R.string.start_ok, null)
        .create()

    fun show() = dialog.show()
}
