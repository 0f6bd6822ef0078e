/*
 * Shows a help text picked by an Int argument, which is matched against Type.value; the dialog's
 * only button just closes it.
 */
package jp.co.obnoto.mangapark.view.common

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import jp.co.obnoto.mangapark.R

/** Explains a way of reading ([Type]): early reading (sakiyomi) or premium chapters. */
class HelpDialog : DialogFragment() {

    enum class Type(val value: Int, val title: Int, val message: Int) {
        SAKIYOMI(0, R.string.help_sakiyomi_title, R.string.help_sakiyomi_message),
        PREMIUM(1, R.string.help_premium_title, R.string.help_premium_message)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // first throws if no Type has the stored value, as with newInstance(2); a missing argument
        // reads as 0 and gives SAKIYOMI.
        val type = Type.values().first { it.value == requireArguments().getInt(TYPE) }
        return AlertDialog.Builder(requireContext())
            .setTitle(type.title)
            .setMessage(type.message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private const val TYPE = "type"

        /**
         * Takes the raw number, so callers pass a value such as Type.PREMIUM.value.
         */
        fun newInstance(type: Int) = HelpDialog().apply { arguments = Bundle().apply { putInt(TYPE, type) } }
    }
}
