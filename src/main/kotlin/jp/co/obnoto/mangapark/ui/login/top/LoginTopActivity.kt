/*
 * Hosts a Compose sign-in and sign-up form that reads everything from LoginTopViewModel.uiState
 * and sends every edit and click back to the view model. The activity only reacts to what comes
 * back. Events from viewModel.event become toasts, dialogs, finish() or new activities. Errors
 * from viewModel.navigation become an OK-only dialog. Each wrapper is consumed through
 * getContentIfNotHandled, so an event acts once even when LiveData replays its last value to an
 * observer attached after recreation.
 */
package jp.co.obnoto.mangapark.ui.login.top

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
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
import component.progressOverlay
import dagger.android.AndroidInjection
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity
import jp.co.obnoto.mangapark.ui.inquiry.top.InquiryTopActivity
import javax.inject.Inject

/**
 * Sign-in with e-mail and password, and sign-up by e-mail (settings top): a plain form over
 * LoginTopViewModel. Signing in returns to the screen that opened it.
 */
class LoginTopActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * The viewModels delegate is lazy and reads viewModelFactory on first access, so that access
     * must come after injection. The ViewModelStore keeps the instance across configuration
     * changes, so typed text survives rotation.
     */
    private val viewModel: LoginTopViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before setContent or observe first touch viewModel, so
        // the lateinit factory is set by then.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // The back arrow goes through the view model rather than calling finish() here; the
        // activity closes only when NavigateToHome comes back.
        setContent { LoginTopForm(viewModel, onBackClick = viewModel::navigateToHome) }
        viewModel.event.observe(this) { event ->
            when (val content = event.getContentIfNotHandled()) {
                is LoginTopEvent.ShowMessage -> Toast.makeText(this, content.message, Toast.LENGTH_SHORT).show()
                is LoginTopEvent.NavigateToHome -> finish()
                is LoginTopEvent.ShowDialog -> showDialog(getString(content.title), getString(content.message))
                is LoginTopEvent.RegisterEmailSent ->
                    Toast.makeText(this, R.string.login_register_mail_sent, Toast.LENGTH_SHORT).show()
                is LoginTopEvent.OpenWebPage ->
                    startActivity(CustomWebViewActivity.createIntent(this, title = getString(content.title), url = content.url))
                is LoginTopEvent.OpenSupport -> startActivity(InquiryTopActivity.createIntent(this))
                // A null content means the event was already handled, for example when an observer
                // is reattached after recreation.
                null -> Unit
            }
        }
        viewModel.navigation.observe(this) { event ->
            event.getContentIfNotHandled()?.let {
                // Only title and message are used. A null title falls back to the generic error
                // title, and a null message shows as empty text.
                showDialog(it.title ?: getString(R.string.error_dialog_title), it.message.orEmpty())
            }
        }
    }

    private fun showDialog(title: String, message: String) {
        // The OK button has a null listener, so a click only dismisses the dialog.
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    companion object {
        /**
         * Takes no extras; the screen's data comes from the injected view model.
         */
        fun createIntent(context: Context) = Intent(context, LoginTopActivity::class.java)
    }
}

@Composable
private fun LoginTopForm(viewModel: LoginTopViewModel, onBackClick: () -> Unit) {
    // Collects only while the activity is at least STARTED, and recomposes the form on each new
    // state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Scaffold(
        topBar = { NavigationTopBar(text = stringResource(R.string.setting_item_signup_login), onBackClick = onBackClick) }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())
        ) {
            Text(text = stringResource(R.string.login_section_login))
            // Each keystroke goes to the view model and comes back through uiState, so the field
            // always shows the state's value, not a local copy.
            TextField(
                value = state.loginEmail,
                onValueChange = viewModel::setLoginEmail,
                label = { Text(stringResource(R.string.login_email)) },
                modifier = Modifier.fillMaxWidth()
            )
            TextField(
                value = state.loginPassword,
                onValueChange = viewModel::setLoginPassword,
                label = { Text(stringResource(R.string.login_password)) },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            // Disabled unless both login fields are non-blank, so login cannot be sent with an
            // empty field.
            Button(onClick = viewModel::login, enabled = state.canLogin, modifier = Modifier.fillMaxWidth()) {
                Text(text = stringResource(R.string.login_button))
            }
            Text(text = stringResource(R.string.login_section_register), modifier = Modifier.padding(top = 24.dp))
            TextField(
                value = state.registerEmail,
                onValueChange = viewModel::setRegisterEmail,
                label = { Text(stringResource(R.string.login_register_email)) },
                modifier = Modifier.fillMaxWidth()
            )
            // Success arrives as RegisterEmailSent and is shown as a toast.
            Button(onClick = viewModel::registerWithEmail, enabled = state.canRegister, modifier = Modifier.fillMaxWidth()) {
                Text(text = stringResource(R.string.login_register_button))
            }
            // These links only call the view model; the page, FAQ or support screen opens when the
            // matching event arrives.
            TextButton(onClick = viewModel::openTerms) { Text(text = stringResource(R.string.terms_of_use)) }
            TextButton(onClick = viewModel::openFaq) { Text(text = stringResource(R.string.common_faq)) }
            TextButton(onClick = viewModel::openSupport) { Text(text = stringResource(R.string.setting_item_inquiry)) }
        }
    }
    // Emitted after the Scaffold, and only while loadStatus reports loading.
    if (state.loadStatus.isLoading) {
        progressOverlay()
    }
}
