/*
 * Builds the two e-mail change pages in code, each as a padded vertical column, and binds both to
 * the Activity's LegacyLoginChangeEmailViewModel. The input page keeps the view model's email in
 * step with its text field and sends saves to onSaveClick. The complete page's button calls
 * onUpButtonClick. Which page is shown, and when, is left to the host.
 */
package jp.co.obnoto.mangapark.view.login.changeEmail

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import jp.co.obnoto.mangapark.R

/** The host's view model (the Activity made it with its factory before any fragment is added). */
private val Fragment.changeEmailViewModel: LegacyLoginChangeEmailViewModel
    get() = ViewModelProvider(requireActivity())[LegacyLoginChangeEmailViewModel::class.java]

/**
 * Pads each side by 16 dp; at density 2.0 that is 32 px. Children are added in the order they are
 * passed.
 */
private fun Fragment.column(vararg views: View) = LinearLayout(requireContext()).apply {
    orientation = LinearLayout.VERTICAL
    val padding = (16 * resources.displayMetrics.density).toInt()
    setPadding(padding, padding, padding, padding)
    views.forEach(::addView)
}

/** The current address and a field for the new one; saving sends it. */
class LegacyLoginChangeEmailInputFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewModel = changeEmailViewModel
        return column(
            TextView(requireContext()).apply { text = getString(R.string.change_email_current, viewModel.currentEmailAddress) },
            EditText(requireContext()).apply {
                // A fixed id lets the framework save and restore the field's own state.
                id = R.id.change_email_input
                setHint(R.string.change_email_new)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                // Filled from the view model, so a recreated view keeps the typed address. This
                // runs before the text listener is attached, so it does not write the value back.
                setText(viewModel.email.value)
                // Every edit is copied into the view model, and a null Editable stores null.
                doAfterTextChanged { viewModel.email.value = it?.toString() }
            },
            Button(requireContext()).apply {
                id = R.id.change_email_save
                setText(R.string.change_email_button)
                // The view model decides what saving does; the page only forwards the tap.
                setOnClickListener { viewModel.onSaveClick() }
            }
        )
    }

    companion object {
        fun newInstance() = LegacyLoginChangeEmailInputFragment()
    }
}

/** Shown once the server took the new address. */
class LegacyLoginChangeEmailCompleteFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewModel = changeEmailViewModel
        return column(
            TextView(requireContext()).apply { setText(R.string.change_email_completed) },
            Button(requireContext()).apply {
                setText(R.string.close)
                // Closing is handled by the view model's onUpButtonClick, the same path as the up
                // button.
                setOnClickListener { viewModel.onUpButtonClick() }
            }
        )
    }

    companion object {
        fun newInstance() = LegacyLoginChangeEmailCompleteFragment()
    }
}
