/*
 * A Compose close-account screen over CloseAccountViewModel. The view model's uiState decides
 * which dialogs and which overlay show, and the composables only pass taps back through the dialog
 * lambdas. The activity waits for a one-shot Completed message and then returns RESULT_OK. Every
 * other way out, the back arrow included, finishes without setting a result, which the caller
 * receives as RESULT_CANCELED.
 */
package jp.co.obnoto.mangapark.ui.login.close_account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import component.AppAlertDialog
import component.NavigationTopBar
import component.progressOverlay
import dagger.android.AndroidInjection
import jp.co.obnoto.mangapark.R
import javax.inject.Inject

/**
 * Closing the account (settings top, started for its result): a confirm button over
 * CloseAccountViewModel; once closed it ends with RESULT_OK so the settings top reloads.
 */
class CloseAccountActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private val viewModel: CloseAccountViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before viewModel is first touched, since the delegate reads viewModelFactory at
        // that point.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContent { CloseAccountForm(viewModel, onBackClick = ::finish) }
        // Events are taken once, so a Completed message redelivered after rotation is not acted on
        // again.
        viewModel.message.observe(this) { event ->
            if (event.getContentIfNotHandled() is CloseAccountEvent.Completed) {
                // Set before finish so that the result reaches the caller.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, CloseAccountActivity::class.java)
    }
}

@Composable
private fun CloseAccountForm(viewModel: CloseAccountViewModel, onBackClick: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Scaffold(
        topBar = { NavigationTopBar(text = stringResource(R.string.setting_item_close_account), onBackClick = onBackClick) }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp)) {
            Text(text = stringResource(R.string.close_account_notice))
            // Only asks the view model to put a confirm dialog into its state; this tap closes
            // nothing by itself.
            Button(onClick = viewModel::showConfirmDialog, modifier = Modifier.fillMaxWidth()) {
                Text(text = stringResource(R.string.close_account_button))
            }
        }
    }
    // Shown while state.confirmDialog is set. Dismissing it by tapping outside or pressing back
    // runs onNegative, the same as Cancel.
    state.confirmDialog?.let { dialog ->
        AppAlertDialog(
            onDismissRequest = dialog.onNegative,
            confirmButton = { TextButton(onClick = dialog.onPositive) { Text(stringResource(android.R.string.ok)) } },
            dismissButton = { TextButton(onClick = dialog.onNegative) { Text(stringResource(android.R.string.cancel)) } },
            text = { Text(stringResource(R.string.close_account_confirm)) }
        )
    }
    // Title and message are each optional; a null one leaves its slot out of the dialog.
    state.errorDialog?.let { dialog ->
        AppAlertDialog(
            onDismissRequest = dialog.onNegative,
            confirmButton = { TextButton(onClick = dialog.onPositive) { Text(stringResource(R.string.retry)) } },
            dismissButton = { TextButton(onClick = dialog.onNegative) { Text(stringResource(R.string.close)) } },
            title = dialog.title?.let { { Text(it) } },
            text = dialog.message?.let { { Text(it) } }
        )
    }
    // Shown whenever loadStatus is loading, alongside any dialog the state holds.
    if (state.loadStatus.isLoading) {
        progressOverlay()
    }
}
