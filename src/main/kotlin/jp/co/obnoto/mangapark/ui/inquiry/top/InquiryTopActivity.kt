package jp.co.obnoto.mangapark.ui.inquiry.top

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The inquiry top (settings top). Its content is joined by later work; until then
 * the screen is empty.
 */
class InquiryTopActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, InquiryTopActivity::class.java)
    }
}
