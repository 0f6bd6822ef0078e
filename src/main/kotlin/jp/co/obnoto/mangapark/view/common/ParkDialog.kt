/*
 * Builds an AlertDialog from the arguments set by ParkDialogBuilder, including an optional
 * ParkRequest, and reports button taps to the host Activity with that request and the full
 * argument Bundle. Each button calls a fixed sequence of ParkDialogListener defaults, so a host
 * can react under any of the names. A missing title falls back to an error-code title.
 */
package jp.co.obnoto.mangapark.view.common

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.io.Serializable
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ParkRequest

/**
 * An error or confirm dialog that carries the request it is about, so that its host can repeat
 * the request on the positive button. One builder, one listener with the hosts'
 * spellings as aliases.
 */
class ParkDialog : DialogFragment() {

    /** The host Activity's answer to the buttons. */
    interface ParkDialogListener {
        /**
         * All three run, in this order: handleParkRequest, which by default calls
         * onParkDialogPositiveClick, then onRetry, then onParkRequest; a host that overrides
         * several of them gets several calls per tap.
         */
        fun onPositiveClick(request: ParkRequest?, extras: Bundle?) {
            handleParkRequest(request, extras)
            onRetry(request, extras)
            onParkRequest(request, extras)
        }
        /**
         * In the same way, runs onClose, onParkDialogNegativeClick and onParkDialogResult in turn.
         */
        fun onNegativeClick(request: ParkRequest?, extras: Bundle?) {
            onClose(request, extras)
            onParkDialogNegativeClick(request, extras)
            onParkDialogResult(request, extras)
        }
        fun onParkRequest(request: ParkRequest?, params: Bundle?) {}
        fun onParkDialogResult(request: ParkRequest?, params: Bundle?) {}
        fun onRetry(request: ParkRequest?, data: Bundle?) {}
        fun onClose(request: ParkRequest?, data: Bundle?) {}
        fun handleParkRequest(request: ParkRequest?, result: Bundle?) = onParkDialogPositiveClick(request, result)
        fun onParkDialogPositiveClick(request: ParkRequest?, data: Bundle?) {}
        fun onParkDialogNegativeClick(request: ParkRequest?, data: Bundle?) {}
        fun onParkRequestSuccess(request: ParkRequest?, result: Bundle?) {}
    }

    /**
     * Read from the arguments on each tap; null when no request was set.
     */
    private val request: ParkRequest?
        get() = requireArguments().getSerializable(REQUEST) as ParkRequest?

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Taken once, when the dialog is built; if the Activity does not implement the listener,
        // the buttons only close the dialog.
        val listener = activity as? ParkDialogListener
        return AlertDialog.Builder(requireContext()).apply {
            // An explicit title wins; otherwise a nonzero code such as 1234 gives error_code_title
            // formatted with 1234, and a code of 0, or none at all, leaves no title.
            setTitle(args.getString(TITLE) ?: args.getInt(CODE).takeIf { it != 0 }?.let { getString(R.string.error_code_title, it) })
            setMessage(args.getString(MESSAGE))
            // Buttons appear only when their text is set; extras is the whole argument Bundle, so
            // the host also sees the title, message and code.
            args.getString(POSITIVE)?.let { text ->
                setPositiveButton(text) { _, _ -> listener?.onPositiveClick(request, args) }
            }
            args.getString(NEGATIVE)?.let { text ->
                setNegativeButton(text) { _, _ -> listener?.onNegativeClick(request, args) }
            }
        }.create()
    }

    class ParkDialogBuilder {
        private val args = Bundle()

        /**
         * Stored as Serializable so that the request survives the fragment being recreated from
         * its arguments.
         */
        fun setRequest(request: ParkRequest?) = apply { args.putSerializable(REQUEST, request as Serializable?) }
        fun setTitle(title: String?) = apply { args.putString(TITLE, title) }
        fun setMessage(message: String?) = apply { args.putString(MESSAGE, message) }
        fun setPositiveButton(text: String) = apply { args.putString(POSITIVE, text) }
        fun setNegativeButton(text: String) = apply { args.putString(NEGATIVE, text) }
        /**
         * These aliases write the same keys as the set methods, so for any one key the last call
         * wins.
         */
        fun request(request: ParkRequest?) = setRequest(request)
        fun title(title: String?) = setTitle(title)
        fun message(message: String?) = setMessage(message)
        fun positiveButton(text: String) = setPositiveButton(text)
        fun negativeButton(text: String) = setNegativeButton(text)
        fun setPositiveButtonText(text: String) = setPositiveButton(text)
        fun setNegativeButtonText(text: String) = setNegativeButton(text)
        fun setPositiveLabel(text: String) = setPositiveButton(text)
        fun setNegativeLabel(text: String) = setNegativeButton(text)

        /** The error's code, shown as the title when the dialog has none. */
        fun setCode(code: Int) = apply { args.putInt(CODE, code) }
        fun contentMessage(message: String?) = setMessage(message)
        fun positiveText(text: String) = setPositiveButton(text)
        fun negativeText(text: String) = setNegativeButton(text)

        /**
         * Copies the arguments, so reusing the builder afterwards does not change a dialog that is
         * already built.
         */
        fun build() = ParkDialog().apply { arguments = Bundle(args) }
    }

    private companion object {
        const val REQUEST = "request"
        const val TITLE = "title"
        const val MESSAGE = "message"
        const val POSITIVE = "positive"
        const val NEGATIVE = "negative"
        const val CODE = "code"
    }
}
