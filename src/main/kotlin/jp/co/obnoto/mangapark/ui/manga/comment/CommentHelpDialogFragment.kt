/*
 * Shows a fixed, OK-only dialog with the commenting rules. As a DialogFragment, the fragment
 * manager can recreate it after rotation.
 */
package jp.co.obnoto.mangapark.ui.manga.comment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import jp.co.obnoto.mangapark.R

/** The rules for commenting on a title. */
class CommentHelpDialogFragment : DialogFragment() {
    /**
     * Built whenever the fragment needs its dialog; the OK button has no listener, so it only
     * dismisses.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.comment_help_title)
            .setMessage(R.string.comment_help_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
