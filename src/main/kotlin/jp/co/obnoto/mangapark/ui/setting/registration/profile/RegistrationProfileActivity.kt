package jp.co.obnoto.mangapark.ui.setting.registration.profile

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The profile registration (settings top); view.settings.LegacyRegistrationProfileActivity is to take its place. Its content is joined by later work; until then
 * the screen is empty.
 */
class RegistrationProfileActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, RegistrationProfileActivity::class.java)
    }
}
