package jp.co.obnoto.mangapark.view.manga.title_detail

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import jp.co.obnoto.mangapark.R

/** How paid chapters are bought with coins ([isComic]: a comic volume's wording). */
class MangaPurchaseHelpDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.purchase_help_title)
            .setMessage(if (requireArguments().getBoolean(IS_COMIC)) R.string.purchase_help_comic else R.string.purchase_help_manga)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private const val IS_COMIC = "isComic"

        fun newInstance(isComic: Boolean) = MangaPurchaseHelpDialog().apply {
            arguments = Bundle().apply { putBoolean(IS_COMIC, isComic) }
        }
    }
}
