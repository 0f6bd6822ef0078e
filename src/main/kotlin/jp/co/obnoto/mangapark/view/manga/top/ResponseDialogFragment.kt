package jp.co.obnoto.mangapark.view.manga.top

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import e.h.h.h_2
import jp.co.obnoto.mangapark.R

/** Shows the read log (the titles last read); on dismiss the host puts its button back. */
class ResponseDialogFragment : DialogFragment() {

    interface ResponseDialogListener {
        fun resetReadLogFabPosition()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val response = requireArguments().getSerializable(RESPONSE) as h_2
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.read_log_title)
            .setItems(response.titleNames.toTypedArray(), null)
            .setNegativeButton(R.string.close, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? ResponseDialogListener)?.resetReadLogFabPosition()
    }

    companion object {
        private const val RESPONSE = "response"

        fun newInstance(response: h_2) = ResponseDialogFragment().apply {
            arguments = Bundle().apply { putSerializable(RESPONSE, response) }
        }
    }
}
