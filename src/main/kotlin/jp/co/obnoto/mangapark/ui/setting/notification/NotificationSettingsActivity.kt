package jp.co.obnoto.mangapark.ui.setting.notification

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The notification settings (settings top). Its content is joined by later work; until then
 * the screen is empty.
 */
class NotificationSettingsActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, NotificationSettingsActivity::class.java)
    }
}
