package jp.co.obnoto.mangapark.ui.ranking

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The title rankings (drawer, manga top menu). Its content is joined by later work; until then
 * the screen is empty.
 */
class RankingActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, RankingActivity::class.java)
    }
}
