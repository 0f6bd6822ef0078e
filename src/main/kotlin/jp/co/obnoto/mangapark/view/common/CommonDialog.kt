/*
 * Builds an AlertDialog from the arguments set by CommonDialogBuilder and reports answers to
 * whatever Activity hosts it at the moment of the tap. The builder stores the title, message,
 * button texts, request code and a params Bundle; build copies them into the fragment's arguments,
 * so they survive recreation. A button tap and a cancel each start one chain of
 * CommonDialogListener defaults, and the host cuts the chain by overriding any link in it.
 */
package jp.co.obnoto.mangapark.view.common

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * A title / message dialog with up to two buttons whose answer goes to the host Activity's
 * [CommonDialogListener] with the request code it was shown with.
 */
class CommonDialog : DialogFragment() {

    /** The answer: [onDialogSucceeded] with the button (DialogInterface.BUTTON_*), or cancelled. */
    interface CommonDialogListener {
        /**
         * Default chain: onDialogSucceeded leads to onMyDialogSucceeded and then to
         * onDialogResult, while onDialogCancelled leads to onMyDialogCancelled; overriding a link
         * stops the default call below it.
         */
        fun onDialogSucceeded(requestCode: Int, resultCode: Int, params: Bundle) = onMyDialogSucceeded(requestCode, resultCode, params)
        fun onDialogCancelled(requestCode: Int, params: Bundle) = onMyDialogCancelled(requestCode, params)
        fun onMyDialogSucceeded(requestCode: Int, resultCode: Int, params: Bundle) = onDialogResult(requestCode, resultCode, params)
        fun onDialogResult(requestCode: Int, resultCode: Int, params: Bundle) {}
        fun onMyDialogCancelled(requestCode: Int, params: Bundle) {}
    }

    /**
     * Looked up on each use, so after recreation the new Activity answers; a host without the
     * interface gets nothing.
     */
    private val listener get() = activity as? CommonDialogListener
    /**
     * A dialog built without setRequestCode reports 0.
     */
    private val requestCode get() = requireArguments().getInt(ARG_REQUEST_CODE)
    private val params get() = requireArguments().getBundle(ARG_PARAMS) ?: Bundle()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Both buttons share this listener; the host tells them apart by resultCode, which is
        // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        val answer = DialogInterface.OnClickListener { _, which -> listener?.onDialogSucceeded(requestCode, which, params) }
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .apply {
                // A button is added only when its text was set; with neither text set, only a
                // cancel can answer.
                args.getString(ARG_POSITIVE)?.let { setPositiveButton(it, answer) }
                args.getString(ARG_NEGATIVE)?.let { setNegativeButton(it, answer) }
            }
            .create()
    }

    /**
     * Runs for back or an outside tap, not for a button, so each close gives a single answer.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onDialogCancelled(requestCode, params)
    }

    /** [context]: the Activity that [show] shows the dialog in. */
    class CommonDialogBuilder(private val context: Context? = null) {
        private val args = Bundle()

        fun setTitle(title: String?) = apply { args.putString(ARG_TITLE, title) }
        fun setMessage(message: String?) = apply { args.putString(ARG_MESSAGE, message) }
        fun setPositiveButton(text: String) = apply { args.putString(ARG_POSITIVE, text) }
        fun setNegativeButton(text: String) = apply { args.putString(ARG_NEGATIVE, text) }
        fun setRequestCode(requestCode: Int) = apply { args.putInt(ARG_REQUEST_CODE, requestCode) }
        fun setParams(params: Bundle) = apply { args.putBundle(ARG_PARAMS, params) }
        fun setArguments(params: Bundle) = setParams(params)
        /**
         * Needs a FragmentActivity as the builder's context; build alone needs no context.
         */
        fun show() = build().show((context as FragmentActivity).supportFragmentManager, "CommonDialog")
        fun build() = CommonDialog().apply { arguments = bundleOf().apply { putAll(args) } }
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_REQUEST_CODE = "requestCode"
        private const val ARG_PARAMS = "params"
    }
}
