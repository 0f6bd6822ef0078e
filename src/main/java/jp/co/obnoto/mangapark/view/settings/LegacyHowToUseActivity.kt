/*
 * Shows a static how-to-use screen. Dagger injects a ViewModel factory, and HowToUseViewModel is
 * obtained through it and registered as a lifecycle observer, so it gets this activity's lifecycle
 * events. The close button finishes the activity, and createIntent builds the launch intent.
 */
package jp.co.obnoto.mangapark.view.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import dagger.android.AndroidInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.ui.setting.howtouse.HowToUseViewModel

class LegacyHowToUseActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * viewModels is lazy, so the factory is first read at addObserver, after injection has set
     * viewModelFactory.
     */
    private val viewModel: HowToUseViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(viewModel)
        setContentView(R.layout.activity_how_to_use_legacy)
        findViewById<Button>(R.id.how_to_use_close_button).setOnClickListener { finish() }
    }

    companion object IntentFactory {
        fun createIntent(context: Context): Intent {
            return Intent(context, LegacyHowToUseActivity::class.java)
        }
    }
}
