package jp.co.obnoto.mangapark.ui.login.change.email

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The e-mail change (settings top); view.login.changeEmail.LegacyLoginChangeEmailActivity is to
 * take its place. Its content is joined by later work; until then the screen is empty.
 */
class LoginChangeEmailActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context, email: String) =
            Intent(context, LoginChangeEmailActivity::class.java).putExtra("emailAddress", email)
    }
}
