package jp.co.obnoto.mangapark.view.common

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A two-button dialog whose answer goes to the host Activity with the request code it was opened
 * with (clusters §32: the CommonDialog listener is onDialogSucceeded/onDialogCancelled).
 */
class CommonDialog : DialogFragment() {

    interface CommonDialogListener {
        /** A button was pressed: RESULT_OK for the positive one, RESULT_CANCELED for the other. */
        fun onDialogSucceeded(requestCode: Int, resultCode: Int, params: Bundle)

        /** The dialog was cancelled without a button. */
        fun onDialogCancelled(requestCode: Int, params: Bundle)
    }

    private val listener get() = activity as? CommonDialogListener
    private val requestCode get() = requireArguments().getInt(REQUEST_CODE)
    private val params get() = requireArguments().getBundle(PARAMS) ?: Bundle()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(POSITIVE)) { _, _ ->
                listener?.onDialogSucceeded(requestCode, Activity.RESULT_OK, params)
            }
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ ->
                listener?.onDialogSucceeded(requestCode, Activity.RESULT_CANCELED, params)
            }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onDialogCancelled(requestCode, params)
    }

    companion object {
        private const val REQUEST_CODE = "requestCode"
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
        private const val PARAMS = "params"

        fun newInstance(
            requestCode: Int,
            title: String?,
            message: String?,
            positive: String,
            negative: String,
            params: Bundle
        ) = CommonDialog().apply {
            arguments = Bundle().apply {
                putInt(REQUEST_CODE, requestCode)
                putString(TITLE, title)
                putString(MESSAGE, message)
                putString(POSITIVE, positive)
                putString(NEGATIVE, negative)
                putBundle(PARAMS, params)
            }
        }
    }
}
