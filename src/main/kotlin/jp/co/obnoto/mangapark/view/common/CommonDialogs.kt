/*
 * Holds the two confirm dialogs and the listener both of them answer to. MessageDialog shows a
 * title and a message with one or two buttons. CoinConsumeDialog hands its request to
 * CoinConsumeConfirmViewModel; the view model's balance stream relabels the read button and shows
 * the reward button, and its action stream dismisses the dialog, opens screens or shows errors.
 * Both dialogs look up their host on each answer, parent fragment first, so a host nested in a
 * fragment is found before its Activity.
 */
package jp.co.obnoto.mangapark.view.common

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import dagger.android.support.DaggerAppCompatDialogFragment
import coin.CoinBalanceState
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmAction
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmCallback
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmRequest
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmViewModel
import jp.co.obnoto.mangapark.ui.comment.chapter.ChapterCommentActivity
import jp.co.obnoto.mangapark.ui.skyflag.SkyflagActivity
import jp.co.obnoto.mangapark.ui.manga.volume.showCoinShortage
import javax.inject.Inject
import jp.co.obnoto.mangapark.data.model.ReadType

/**
 * The coin-consume confirmation before a paid chapter, run by
 * [CoinConsumeConfirmViewModel]: the price and the reader's coins; read with coins, or buy coins
 * when they are too few (or earn free ones), or watch a reward movie when one is offered; read a chapter
 * open without coins, its comments, or the early-read help. The answers go to the host (the parent
 * fragment, else the Activity) as a [ConfirmDialogListener].
 */
object CommonDialogs {

    /** The hosts' answers; each host overrides the ones its dialogs offer. */
    interface ConfirmDialogListener : CoinConsumeConfirmCallback {
        /**
         * Every method has a default, so a host overrides only the ones its dialogs can trigger.
         */
        fun onCancel() {}
        fun onClickPurchaseHelp() {}
        fun onClickPremiumHelp() {}
        fun onClickSakiyomiHelp() {}
        /**
         * openBilling falls back to onPurchaseSelected, so a host that overrides only
         * onPurchaseSelected still hears the store request.
         */
        fun openBilling() = onPurchaseSelected()
        /**
         * The index argument is dropped by default; only an override of onPurchase sees the
         * chapter id.
         */
        fun onPurchase(index: Int) = onDialogConfirmed()
        fun onClickRead(index: Int) {}
        fun showMovieReward(index: Int) {}
        fun onClickReward() {}
        fun onDialogConfirmed() {}
        fun onDialogCanceled(requestCode: Int) {}
        fun onPurchaseSelected() {}
        fun onDialogOptionSelected(requestCode: Int) {}
        /**
         * CoinConsumeConfirmCallback answers are routed to the older names: onConsume to
         * onPurchase, onRead to onClickRead, onWatchMovieReward to showMovieReward, and each
         * option to its help handler.
         */
        override fun onConsume(chapterId: Int) = onPurchase(chapterId)
        override fun onRead(chapterId: Int) = onClickRead(chapterId)
        override fun onWatchMovieReward(chapterId: Int) = showMovieReward(chapterId)
        override fun onComicOrMagazineOption() = onClickPurchaseHelp()
        override fun onSakiyomiOption() = onClickSakiyomiHelp()
        override fun onPremiumOption() = onClickPremiumHelp()
    }

    /** A message with a primary button and, when given, a secondary one (its option). */
    fun newInstance(
        title: String,
        message: String,
        chapter: Chapter?,
        primaryButtonTitle: String,
        secondaryButtonTitle: String?
    ): DialogFragment = MessageDialog().apply {
        // A null secondary title is stored as null, so getString returns null and no neutral
        // button appears.
        arguments = Bundle().apply {
            putString(TITLE, title)
            putString(MESSAGE, message)
            putString(PRIMARY, primaryButtonTitle)
            putString(SECONDARY, secondaryButtonTitle)
        }
    }

    /**
     * The request travels as a Parcelable argument and is read back by CoinConsumeDialog.request.
     */
    fun newInstance(request: CoinConsumeConfirmRequest): DialogFragment = CoinConsumeDialog().apply {
        arguments = Bundle().apply { putParcelable(REQUEST, request) }
    }

    private const val REQUEST = "request"
    private const val TITLE = "title"
    private const val MESSAGE = "message"
    private const val PRIMARY = "primary"
    private const val SECONDARY = "secondary"

    class MessageDialog : DialogFragment() {

        /**
         * Checked at each tap: the parent fragment wins over the Activity, and with neither the
         * answer is dropped.
         */
        private val listener: ConfirmDialogListener?
            get() = parentFragment as? ConfirmDialogListener ?: activity as? ConfirmDialogListener

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = requireArguments()
            return AlertDialog.Builder(requireContext()).apply {
                setTitle(args.getString(TITLE))
                setMessage(args.getString(MESSAGE))
                setPositiveButton(args.getString(PRIMARY)) { _, _ -> listener?.onDialogConfirmed() }
                // The option always reports request code 0, and so does a cancel.
                args.getString(SECONDARY)?.let { setNeutralButton(it) { _, _ -> listener?.onDialogOptionSelected(0) } }
            }.create()
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            listener?.onDialogCanceled(0)
        }
    }

    class CoinConsumeDialog : DaggerAppCompatDialogFragment() {

        /**
         * Dagger fills this in when the fragment attaches, before onCreate reads viewModel.
         */
        @Inject
        lateinit var viewModelFactory: ViewModelProvider.Factory

        /**
         * Scoped to this dialog fragment and created on first use, which must come after
         * injection.
         */
        private val viewModel by lazy { ViewModelProvider(this, viewModelFactory)[CoinConsumeConfirmViewModel::class.java] }

        private val listener: ConfirmDialogListener?
            get() = parentFragment as? ConfirmDialogListener ?: activity as? ConfirmDialogListener

        /**
         * Throws if the argument is missing, so this dialog must be created through
         * newInstance(request).
         */
        private val request get() = BundleCompat.getParcelable(requireArguments(), REQUEST, CoinConsumeConfirmRequest::class.java)!!

        /** The view model loads the balance and answers the host; its screen view is sent on resume. */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Without a host listener, the view model is never started for this request.
            listener?.let { viewModel.startConsume(request, it) }
            lifecycle.addObserver(viewModel)
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val request = request
            val chapter = request.chapter
            // Only manga and novel requests carry a movie reward; any other kind gets null and
            // therefore the help button.
            val movieReward = when (request) {
                is CoinConsumeConfirmRequest.Manga -> request.movieReward
                is CoinConsumeConfirmRequest.Novel -> request.movieReward
                else -> null
            }
            val extras = layoutInflater.inflate(R.layout.dialog_coin_consume, null)
            // Shows or hides one button of the inflated layout and wires its tap; it returns the
            // Button so that callers can change its text or keep it.
            fun button(id: Int, shown: Boolean, onClick: () -> Unit) = extras.findViewById<Button>(id).apply {
                visibility = if (shown) View.VISIBLE else View.GONE
                setOnClickListener { onClick() }
            }
            button(R.id.coin_consume_free_read, chapter.isAvailable, viewModel::onRead)
            // Only manga and voice drama requests can enable comments; every other kind hides the
            // comment button.
            val comment = (request as? CoinConsumeConfirmRequest.Manga)?.enableComment
                ?: (request as? CoinConsumeConfirmRequest.VoiceDrama)?.enableComment ?: false
            button(R.id.coin_consume_comment, comment, viewModel::onComment)
            // Shown for any read type except NORMAL; the genre is checked first, so a PREMIUM
            // chapter of a COMIC title still gets coin_consume_help.
            button(R.id.coin_consume_option, chapter.readType != ReadType.NORMAL, viewModel::onPurchaseOption).setText(
                when {
                    chapter.titleGenre == TitleGenre.COMIC || chapter.titleGenre == TitleGenre.MAGAZINE -> R.string.coin_consume_help
                    chapter.readType == ReadType.PREMIUM -> R.string.help_premium_title
                    else -> R.string.help_sakiyomi_title
                }
            )
            // Starts hidden; the balance observer shows it only while coins are insufficient.
            val reward = button(R.id.coin_consume_reward, false, viewModel::onReward)
            val dialog = AlertDialog.Builder(requireContext()).apply {
                setTitle(chapter.name)
                setView(extras)
                // Filled in once the balance has loaded; a tap before then does nothing.
                setMessage("")
                // The branch is picked at tap time from the latest balance, so it matches the
                // label the observer last set.
                setPositiveButton(R.string.coin_consume_read) { _, _ ->
                    if (viewModel.coinBalanceLiveData.value is CoinBalanceState.Insufficient) viewModel.onStore() else viewModel.onConfirm()
                }
                // Dismissing through a button does not trigger onCancel(DialogInterface), so the
                // cancel path is called here directly.
                setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
                // A movie is offered only when the request carries a reward with a positive count;
                // otherwise the help answer goes straight to the host, skipping the view model.
                if (movieReward != null && movieReward.count > 0) {
                    setNeutralButton(R.string.coin_consume_movie) { _, _ -> viewModel.onWatchMovieReward() }
                } else {
                    setNeutralButton(R.string.coin_consume_help) { _, _ -> listener?.onClickPurchaseHelp() }
                }
            }.create()
            // Each balance update rewrites the message with the price and the free, bonus and paid
            // coins, and switches the read button between read and billing; getButton returns null
            // until the dialog is shown, hence the safe call.
            viewModel.coinBalanceLiveData.observe(this) { balance ->
                dialog.setMessage(getString(R.string.coin_consume_message, CoinBalanceState.price(request), balance.coin.free, balance.coin.bonus, balance.coin.paid))
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setText(
                    if (balance is CoinBalanceState.Insufficient) R.string.coin_consume_billing else R.string.coin_consume_read
                )
                reward.visibility = if (balance is CoinBalanceState.Insufficient) View.VISIBLE else View.GONE
            }
            // A null content falls to the else branch and does nothing.
            viewModel.actionsLiveData.observe(this) { event ->
                when (val action = event.getContentIfNotHandled()) {
                    CoinConsumeConfirmAction.Dismiss -> dismiss()
                    // Store goes to the host and by default reaches onPurchaseSelected; Reward and
                    // Comment open their screens directly.
                    CoinConsumeConfirmAction.Store -> listener?.openBilling()
                    CoinConsumeConfirmAction.Reward -> startActivity(SkyflagActivity.createIntent(requireContext()))
                    is CoinConsumeConfirmAction.Comment -> startActivity(ChapterCommentActivity.createIntent(requireContext(), action.request))
                    is CoinConsumeConfirmAction.InsufficientCoin -> requireActivity().showCoinShortage()
                    is CoinConsumeConfirmAction.Failure ->
                        Toast.makeText(requireContext(), action.message ?: getString(R.string.api_error_message), Toast.LENGTH_SHORT).show()
                    // MoreSakiyomi names no screen to open.
                    else -> Unit
                }
            }
            return dialog
        }

        /**
         * Back or an outside tap lands here and follows the same path as the negative button.
         */
        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            onCancel()
        }

        /**
         * Tells the view model first, then the host.
         */
        private fun onCancel() {
            viewModel.onCancel()
            listener?.onCancel()
        }
    }
}
