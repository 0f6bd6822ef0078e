/*
 * Shows the safety-mode switch with its description, saved through the view model. The activity
 * injects its factory, builds the view model from it and sets the Compose content. The form
 * collects the UI state and shows the switch only once a safety mode is loaded. It also shows an
 * error dialog whose retry resets the view model, and a progress overlay while loading. Each
 * resume reports the screen to the view model.
 */
package jp.co.obnoto.mangapark.ui.setting.safetymode

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import androidx.compose.runtime.Composable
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

/** The home setting (settings top): the safety-mode switch, kept on the server. */
class SafetyModeSettingsActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private val viewModel: SafetyModeSettingsViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate, so the factory is set before setContent first
        // reads the viewModels delegate.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContent { SafetyModeForm(viewModel, onBackClick = ::finish) }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, not only on create, so coming back from another screen reports
        // the view again.
        viewModel.trackScreen()
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, SafetyModeSettingsActivity::class.java)
    }
}

@Composable
private fun SafetyModeForm(viewModel: SafetyModeSettingsViewModel, onBackClick: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Scaffold(
        topBar = { NavigationTopBar(text = stringResource(R.string.setting_item_home), onBackClick = onBackClick) }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp)) {
            // Until a safety mode is loaded, nothing is drawn here: neither the switch nor the
            // description.
            state.safetyMode?.let { safetyMode ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = stringResource(R.string.safety_mode), modifier = Modifier.weight(1f))
                    // The switch passes its new value straight to saveSafetyMode and shows the
                    // state that comes back, not the tap itself.
                    Switch(checked = safetyMode.isEnabled, onCheckedChange = viewModel::saveSafetyMode)
                }
                Text(text = stringResource(R.string.safety_mode_description))
            }
        }
    }
    // Dismissing the dialog or pressing close leaves the screen; retry calls reset and stays.
    state.error?.let { error ->
        AppAlertDialog(
            onDismissRequest = onBackClick,
            confirmButton = { TextButton(onClick = viewModel::reset) { Text(stringResource(R.string.retry)) } },
            dismissButton = { TextButton(onClick = onBackClick) { Text(stringResource(R.string.close)) } },
            title = error.title?.let { { Text(it) } },
            text = error.message?.let { { Text(it) } }
        )
    }
    if (state.loadStatus.isLoading) {
        progressOverlay()
    }
}
