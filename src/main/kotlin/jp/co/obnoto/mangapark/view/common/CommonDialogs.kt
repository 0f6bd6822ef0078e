package jp.co.obnoto.mangapark.view.common

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.data.model.TitleGenre

/**
 * The coin-consume confirmation before a paid chapter (clusters §32): the price and the reader's
 * coins; read with coins, or buy coins when they are too few, or watch a reward movie when one is
 * offered. The answers go to the host (the parent fragment, else the Activity) as a
 * [ConfirmDialogListener].
 */
object CommonDialogs {

    /** The hosts' answers; each host overrides the ones its dialogs offer. */
    interface ConfirmDialogListener {
        fun onCancel() {}
        fun onClickPurchaseHelp() {}
        fun onClickPremiumHelp() {}
        fun onClickSakiyomiHelp() {}
        fun openBilling() = onPurchaseSelected()
        fun onPurchase(index: Int) = onDialogConfirmed()
        fun onClickRead(index: Int) {}
        fun showMovieReward(index: Int) {}
        fun onClickReward() {}
        fun onDialogConfirmed() {}
        fun onDialogCanceled(requestCode: Int) {}
        fun onPurchaseSelected() {}
        fun onDialogOptionSelected(requestCode: Int) {}
    }

    /** A message with a primary button and, when given, a secondary one (its option). */
    fun newInstance(
        title: String,
        message: String,
        chapter: Chapter?,
        primaryButtonTitle: String,
        secondaryButtonTitle: String?
    ): DialogFragment = MessageDialog().apply {
        arguments = Bundle().apply {
            putString(TITLE, title)
            putString(MESSAGE, message)
            putString(PRIMARY, primaryButtonTitle)
            putString(SECONDARY, secondaryButtonTitle)
        }
    }

    fun newInstance(
        chapter: Chapter,
        coin: Coin,
        movieReward: MovieReward?,
        titleGenre: TitleGenre,
        billingItem: BillingItem?
    ): DialogFragment = CoinConsumeDialog().apply {
        arguments = Bundle().apply {
            putParcelable(CHAPTER, chapter)
            putParcelable(COIN, coin)
            putParcelable(REWARD, movieReward)
            putString(GENRE, titleGenre.name)
            putString(ITEM, billingItem?.productId)
        }
    }

    private const val CHAPTER = "chapter"
    private const val COIN = "coin"
    private const val REWARD = "movieReward"
    private const val GENRE = "titleGenre"
    private const val ITEM = "billingItem"
    private const val TITLE = "title"
    private const val MESSAGE = "message"
    private const val PRIMARY = "primary"
    private const val SECONDARY = "secondary"

    class MessageDialog : DialogFragment() {

        private val listener: ConfirmDialogListener?
            get() = parentFragment as? ConfirmDialogListener ?: activity as? ConfirmDialogListener

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = requireArguments()
            return AlertDialog.Builder(requireContext()).apply {
                setTitle(args.getString(TITLE))
                setMessage(args.getString(MESSAGE))
                setPositiveButton(args.getString(PRIMARY)) { _, _ -> listener?.onDialogConfirmed() }
                args.getString(SECONDARY)?.let { setNeutralButton(it) { _, _ -> listener?.onDialogOptionSelected(0) } }
            }.create()
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            listener?.onDialogCanceled(0)
        }
    }

    class CoinConsumeDialog : DialogFragment() {

        private val listener: ConfirmDialogListener?
            get() = parentFragment as? ConfirmDialogListener ?: activity as? ConfirmDialogListener

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = requireArguments()
            val chapter = BundleCompat.getParcelable(args, CHAPTER, Chapter::class.java)!!
            val coin = BundleCompat.getParcelable(args, COIN, Coin::class.java)!!
            val reward = BundleCompat.getParcelable(args, REWARD, MovieReward::class.java)
            val lacks = chapter.getFreePurchaseState(coin) == Chapter.CoinPurchaseState.LACK
            return AlertDialog.Builder(requireContext()).apply {
                setTitle(chapter.name)
                setMessage(getString(R.string.coin_consume_message, chapter.freePrice, coin.free, coin.bonus, coin.paid))
                if (lacks) {
                    setPositiveButton(R.string.coin_consume_billing) { _, _ -> listener?.openBilling() }
                } else {
                    setPositiveButton(R.string.coin_consume_read) { _, _ -> listener?.onPurchase(chapter.id) }
                }
                setNegativeButton(android.R.string.cancel) { _, _ -> listener?.onCancel() }
                if (reward != null && reward.count > 0) {
                    setNeutralButton(R.string.coin_consume_movie) { _, _ -> listener?.showMovieReward(chapter.id) }
                } else {
                    setNeutralButton(R.string.coin_consume_help) { _, _ -> listener?.onClickPurchaseHelp() }
                }
            }.create()
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            listener?.onCancel()
        }
    }
}
