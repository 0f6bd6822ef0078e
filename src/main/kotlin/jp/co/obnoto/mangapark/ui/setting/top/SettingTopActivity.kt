package jp.co.obnoto.mangapark.ui.setting.top

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The settings top (drawer). Its content is joined by later work; until then
 * the screen is empty.
 */
class SettingTopActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, SettingTopActivity::class.java)
    }
}
