/*
 * Shows an indeterminate progress bar as a dialog fragment; a cancel is forwarded to the Activity
 * only if it implements LoadingDialogListener, and is otherwise ignored.
 */
package jp.co.obnoto.mangapark.view.common

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** A modal progress shown while something loads; cancelling it tells the host Activity. */
class LoadingDialog : DialogFragment() {

    /** Told when the user cancels the dialog (back or outside tap). */
    interface LoadingDialogListener {
        fun onCancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setView(ProgressBar(requireContext()))
            .create()

    /**
     * The listener is looked up on the current Activity at the time of the cancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (activity as? LoadingDialogListener)?.onCancel()
    }

    /** Shows the dialog unless it is already added. */
    fun show(manager: FragmentManager) {
        // Guards against adding this same instance twice; DialogFragment's two-argument show does
        // the adding under a fixed tag.
        if (!isAdded) show(manager, TAG)
    }

    companion object {
        private const val TAG = "LoadingDialog"
    }
}
