/*
 * Shows the notification settings as one switch per setting, each saved as it changes. The
 * activity injects its factory and builds the view model from it. It sets the Compose content and
 * turns one-shot events into a toast with the error code or into closing the screen. The form
 * collects the UI state and draws the switches, an error dialog whose retry reloads, and a
 * progress overlay while loading.
 */
package jp.co.obnoto.mangapark.ui.setting.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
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

/** The notification settings (settings top): a switch for each kind, saved on the server as it changes. */
class NotificationSettingsActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private val viewModel: NotificationSettingsViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come before the view model is first read, because viewModels builds it
        // with the injected factory.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // The top bar's back, and the error dialog's close and dismiss, all call clearEvent. The
        // activity itself finishes only on a Close event.
        setContent { NotificationSettingsForm(viewModel, onBackClick = viewModel::clearEvent) }
        viewModel.events.observe(this) { event ->
            when (val content = event.getContentIfNotHandled()) {
                is NotificationSettingsEvent.ShowError ->
                    Toast.makeText(this, getString(R.string.notification_settings_save_error, content.code), Toast.LENGTH_SHORT).show()
                NotificationSettingsEvent.Close -> finish()
                null -> Unit
            }
        }
        // Loads the settings only on first creation; after a recreation, the view model kept by
        // viewModels still holds them.
        if (savedInstanceState == null) viewModel.retry()
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, NotificationSettingsActivity::class.java)
    }
}

@androidx.compose.runtime.Composable
private fun NotificationSettingsForm(viewModel: NotificationSettingsViewModel, onBackClick: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Scaffold(
        topBar = { NavigationTopBar(text = stringResource(R.string.setting_item_notification), onBackClick = onBackClick) }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp)) {
            // Null settings, as before the first load, draw no rows.
            state.settings.orEmpty().forEach { setting ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = setting.title, modifier = Modifier.weight(1f))
                    // Each toggle sends the setting and its new value to the view model. The
                    // switch then shows whatever state comes back, not the tap itself.
                    Switch(checked = setting.isOn, onCheckedChange = { viewModel.onSettingChanged(setting, it) })
                }
            }
        }
    }
    state.error?.let { error ->
        AppAlertDialog(
            onDismissRequest = onBackClick,
            confirmButton = { TextButton(onClick = viewModel::retry) { Text(stringResource(R.string.retry)) } },
            dismissButton = { TextButton(onClick = onBackClick) { Text(stringResource(R.string.close)) } },
            title = error.title?.let { { Text(it) } },
            text = error.message?.let { { Text(it) } }
        )
    }
    // Drawn last, so it lies over the form while a load runs.
    if (state.loadStatus.isLoading) {
        progressOverlay()
    }
}
