package jp.co.obnoto.mangapark.ui.setting.safetymode

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The home / safety-mode setting (settings top). Its content is joined by later work; until then
 * the screen is empty.
 */
class SafetyModeSettingsActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, SafetyModeSettingsActivity::class.java)
    }
}
