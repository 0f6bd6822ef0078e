/*
 * A Compose password-change form over LoginChangePasswordViewModel, plus the activity that shows
 * the form's one-shot results as dialogs. Typing goes to the view model one field at a time, and
 * the form redraws from its state flow. The button only calls submit, and any outcome comes back
 * through result. The activity closes itself only on Done.
 */
package jp.co.obnoto.mangapark.ui.login.change.password

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import component.NavigationTopBar
import dagger.android.AndroidInjection
import jp.co.obnoto.mangapark.R
import javax.inject.Inject

/** The password change (settings top): a plain form over LoginChangePasswordViewModel. */
class LoginChangePasswordActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private val viewModel: LoginChangePasswordViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must precede any use of viewModel, because the viewModels delegate reads
        // viewModelFactory on first access.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // The back arrow finishes the activity directly, setting no result.
        setContent { PasswordForm(viewModel, onBackClick = ::finish) }
        // Each result is taken once; a redelivered one yields null and is ignored. Sent shows a
        // dialog that cannot be cancelled, so OK, which calls notifyDone, is the only way out.
        // Failed shows the ApiError's title and message with a plain OK.
        viewModel.result.observe(this) { event ->
            when (val message = event.getContentIfNotHandled()) {
                is PasswordChangeMessage.Sent -> AlertDialog.Builder(this)
                    .setMessage(R.string.change_password_completed)
                    .setPositiveButton(android.R.string.ok) { _, _ -> viewModel.notifyDone() }
                    .setCancelable(false)
                    .show()
                is PasswordChangeMessage.Done -> finish()
                is PasswordChangeMessage.Failed -> AlertDialog.Builder(this)
                    .setTitle(message.error.title)
                    .setMessage(message.error.message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                null -> Unit
            }
        }
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, LoginChangePasswordActivity::class.java)
    }
}

@Composable
private fun PasswordForm(viewModel: LoginChangePasswordViewModel, onBackClick: () -> Unit) {
    // Collected with lifecycle awareness, so updates pause while the activity is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = { NavigationTopBar(text = stringResource(R.string.setting_item_change_pass), onBackClick = onBackClick) }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp)) {
            // Null fields, before any typing, show as empty; each keystroke replaces the field
            // through setCurrentPassword.
            TextField(
                value = state.currentPassword.orEmpty(),
                onValueChange = viewModel::setCurrentPassword,
                label = { Text(stringResource(R.string.change_password_current)) },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            TextField(
                value = state.newPassword.orEmpty(),
                onValueChange = viewModel::setNewPassword,
                label = { Text(stringResource(R.string.change_password_new)) },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            // Nothing here compares this field with the new password; a mismatch shows only as
            // DO_NOT_MATCH_NEW_PASSWORD in state.error.
            TextField(
                value = state.confirmNewPassword.orEmpty(),
                onValueChange = viewModel::setConfirmNewPassword,
                label = { Text(stringResource(R.string.change_password_confirm)) },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            // At most one field error shows, under the three fields and above the button.
            state.error?.let {
                Text(
                    text = stringResource(
                        when (it) {
                            // This when has no else, so a new Error case must get a string here.
                            LoginChangePasswordState.Error.INCORRECT_CURRENT_PASSWORD -> R.string.change_password_incorrect_current
                            LoginChangePasswordState.Error.DO_NOT_MATCH_NEW_PASSWORD -> R.string.change_password_mismatch
                        }
                    ),
                    color = MaterialTheme.colors.error
                )
            }
            // Only calls submit; the form itself checks nothing.
            Button(onClick = { viewModel.submit() }, modifier = Modifier.fillMaxWidth()) {
                Text(text = stringResource(R.string.change_password_button))
            }
        }
    }
}
