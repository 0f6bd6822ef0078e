/*
 * Shows one switch for receiving push notifications, stored in the app's shared preferences rather
 * than on the server. On create, the stored value is handed to the view model, with on as the
 * default. The switch draws the view model's state. A flip saves the preference, updates the view
 * model and asks it for a confirmation, which comes back as a one-shot message shown as a toast.
 */
package jp.co.obnoto.mangapark.ui.setting.push_notification_settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import component.NavigationTopBar
import dagger.android.AndroidInjection
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.di.AppModule
import javax.inject.Inject

/** The push-notification setting (settings top): one switch, kept on the device. */
class PushNotificationSettingsActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private val viewModel: PushNotificationSettingsViewModel by viewModels { viewModelFactory }

    /**
     * Lazy because reading the preferences needs the activity as a context, which cannot be used
     * while the activity is being constructed.
     */
    private val prefs by lazy { getSharedPreferences(AppModule.PREFS, Context.MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(viewModel)
        // Seeds the view model from the stored value on every create; a device with nothing stored
        // counts as enabled.
        viewModel.setEnabled(prefs.getBoolean(KEY_PUSH_ENABLED, true))
        setContent {
            val enabled by viewModel.enabledStateFlow.collectAsStateWithLifecycle()
            Scaffold(
                topBar = { NavigationTopBar(text = stringResource(R.string.setting_item_push_notification), onBackClick = ::finish) }
            ) { padding ->
                Row(modifier = Modifier.padding(padding).padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = stringResource(R.string.push_notification_receive), modifier = Modifier.weight(1f))
                    Switch(checked = enabled, onCheckedChange = ::onSwitched)
                }
            }
        }
        // A handled event yields null and returns early, so no toast repeats when the observer is
        // re-attached.
        viewModel.messages.observe(this) { event ->
            val message = when (event.getContentIfNotHandled()) {
                PushMessage.Enabled -> R.string.push_notification_enabled
                PushMessage.Disabled -> R.string.push_notification_disabled
                null -> return@observe
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onSwitched(enabled: Boolean) {
        // The preference is written first, so the stored value matches what the view model then
        // shows; apply writes it in the background.
        prefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply()
        viewModel.setEnabled(enabled)
        if (enabled) viewModel.showEnabledMessage() else viewModel.showDisabledMessage()
    }

    companion object {
        /**
         * The key under which the choice is stored in the app's preferences.
         */
        const val KEY_PUSH_ENABLED = "push_notification_enabled"

        fun createIntent(context: Context) = Intent(context, PushNotificationSettingsActivity::class.java)
    }
}
