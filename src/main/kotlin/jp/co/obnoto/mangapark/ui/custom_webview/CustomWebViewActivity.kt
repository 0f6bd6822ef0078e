package jp.co.obnoto.mangapark.ui.custom_webview

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * A web page (settings rows); view.common.CustomWebViewActivity is to take its place. Its content
 * is joined by later work; until then the screen is empty.
 */
class CustomWebViewActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context, title: String, url: String?) =
            Intent(context, CustomWebViewActivity::class.java).putExtra("title", title).putExtra("url", url)
    }
}
