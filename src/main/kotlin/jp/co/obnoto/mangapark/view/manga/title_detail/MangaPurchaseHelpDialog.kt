/*
 * Shows a dialog explaining how to buy with coins. It uses the comic text when the isComic
 * argument is true and the chapter text otherwise. The flag lives in the arguments, so a recreated
 * dialog keeps its text.
 */
package jp.co.obnoto.mangapark.view.manga.title_detail

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import jp.co.obnoto.mangapark.R

/** How chapters (or, with isComic, comic volumes) are bought with coins. */
class MangaPurchaseHelpDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.title_detail_purchase_help_title)
            .setMessage(if (requireArguments().getBoolean(KEY_IS_COMIC)) R.string.title_detail_purchase_help_comic else R.string.title_detail_purchase_help_chapter)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private const val KEY_IS_COMIC = "isComic"

        fun newInstance(isComic: Boolean) = MangaPurchaseHelpDialog().apply { arguments = bundleOf(KEY_IS_COMIC to isComic) }
    }
}
