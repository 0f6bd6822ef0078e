/*
 * Hosts the settings top screen. The activity injects its factory, then sets Compose content in
 * which the screen gets a view model that is built by that factory and kept for the activity.
 */
package jp.co.obnoto.mangapark.ui.setting.top

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import dagger.android.AndroidInjection
import javax.inject.Inject

/** The settings top (drawer): hosts SettingTopScreen with its view model from the app's graph. */
class SettingTopActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the factory is set before setContent first builds the
        // view model.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContent {
            SettingTopScreen(viewModel = viewModel(factory = viewModelFactory))
        }
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, SettingTopActivity::class.java)
    }
}
