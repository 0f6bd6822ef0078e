package jp.co.obnoto.mangapark.ui.setting.push_notification_settings

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The push-notification settings (settings top). Its content is joined by later work; until then
 * the screen is empty.
 */
class PushNotificationSettingsActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, PushNotificationSettingsActivity::class.java)
    }
}
