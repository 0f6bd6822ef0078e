package jp.co.obnoto.mangapark.ui.info

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The list of notices from the operator (drawer, settings). Its content is joined by later work; until then
 * the screen is empty.
 */
class InformationListActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, InformationListActivity::class.java)
    }
}
