package jp.co.obnoto.mangapark.ui.skyflag

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The Skyflag offer wall (top shell, coin shop, viewer, radio). Its content is joined by later work; until then
 * the screen is empty.
 */
class SkyflagActivity : AppCompatActivity() {

    companion object SkyflagIntentFactory {
        val intentFactory get() = SkyflagIntentFactory

        fun createIntent(context: Context) = Intent(context, SkyflagActivity::class.java)
    }
}
