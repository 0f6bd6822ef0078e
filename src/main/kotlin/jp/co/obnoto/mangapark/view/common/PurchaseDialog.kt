/*
 * Builds the coin-purchase AlertDialog from the Chapter and Coin that newInstance puts in the
 * fragment's arguments. onCreateDialog reads both back and checks
 * chapter.getBonusPurchaseState(coin) to pick one of two layouts: the short-of-coins layout with
 * shop and reward buttons, or the confirm layout with a buy button. Every button reports to the
 * host Activity through ConfirmDialogListener. Both parcelables are read with !!, so the dialog
 * must be created through newInstance.
 */
package jp.co.obnoto.mangapark.view.common

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.TitleGenre

/**
 * Asks before an episode is bought with coins. With too few coins it offers the coin shop and the
 * free-coin wall instead; the host Activity gets the answer through [ConfirmDialogListener].
 */
class PurchaseDialog : DialogFragment() {

    /**
     * Button callbacks for the host Activity. The short-of-coins positive button calls
     * onLackClicked and then onBillingClicked on one tap. The confirm button passes the chapter's
     * id to onPurchaseClicked.
     */
    interface ConfirmDialogListener {
        fun onLackClicked()
        fun onBillingClicked()
        fun onRewardClicked()
        fun onListenClicked(chapterId: Int)
        fun onPurchaseClicked(chapterId: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val chapter = args.getParcelable<Chapter>(ARG_CHAPTER)!!
        @Suppress("DEPRECATION")
        val coin = args.getParcelable<Coin>(ARG_COIN)!!
        // This is a safe cast. If the host Activity does not implement the listener, listener is
        // null and every button only dismisses the dialog.
        val listener = activity as? ConfirmDialogListener
        val builder = AlertDialog.Builder(requireContext()).setTitle(chapter.fullName.trim())
        // Both messages show the price and the sum of bonus and paid coins. For example, a 30-coin
        // chapter with 10 bonus and 5 paid coins shows 30 and 15. Only the LACK state switches to
        // the shop and reward buttons.
        if (chapter.getBonusPurchaseState(coin) == Chapter.CoinPurchaseState.LACK) {
            builder.setMessage(getString(R.string.radio_purchase_lack, chapter.coinPrice, coin.bonus + coin.paid))
                .setPositiveButton(R.string.radio_purchase_billing) { _, _ ->
                    listener?.onLackClicked()
                    // Runs after onLackClicked, in this order, on the same tap.
                    listener?.onBillingClicked()
                }
                .setNeutralButton(R.string.radio_purchase_reward) { _, _ -> listener?.onRewardClicked() }
        } else {
            builder.setMessage(getString(R.string.radio_purchase_confirm, chapter.coinPrice, coin.bonus + coin.paid))
                .setPositiveButton(R.string.radio_purchase_ok) { _, _ -> listener?.onPurchaseClicked(chapter.id) }
        }
        // Both layouts get a Cancel button, and its null handler only dismisses the dialog.
        return builder.setNegativeButton(android.R.string.cancel, null).create()
    }

    companion object {
        private const val ARG_CHAPTER = "chapter"
        private const val ARG_COIN = "coin"
        private const val ARG_GENRE = "genre"
        private const val ARG_ITEM = "billingItem"

        /**
         * onCreateDialog depends on the chapter and coin stored here, so create the dialog through
         * this method and not the bare constructor.
         */
        fun newInstance(chapter: Chapter, coin: Coin, billingCoin: Int?, titleGenre: TitleGenre, item: BillingItem?) =
            PurchaseDialog().apply {
                arguments = bundleOf(
                    ARG_CHAPTER to chapter,
                    ARG_COIN to coin,
                    ARG_GENRE to titleGenre.name,
                    ARG_ITEM to item
                )
            }
    }
}
