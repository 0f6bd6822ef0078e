package jp.co.obnoto.mangapark.view.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import jp.co.obnoto.mangapark.R

/**
 * Static help screen with no toolbar; its close button is the only in-layout way out.
 */
class LegacyHowToUseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_use_legacy)
        // The button is looked up by id, so the layout must contain how_to_use_close_button.
        findViewById<Button>(R.id.how_to_use_close_button).setOnClickListener { finish() }
    }

    companion object IntentFactory {
        fun createIntent(context: Context): Intent {
            return Intent(context, LegacyHowToUseActivity::class.java)
        }
    }
}
