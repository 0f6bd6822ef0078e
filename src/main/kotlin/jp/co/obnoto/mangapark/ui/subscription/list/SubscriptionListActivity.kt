package jp.co.obnoto.mangapark.ui.subscription.list

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The subscription list (settings top); view.subscription.list.SubscriptionListActivity is to take its place. Its content is joined by later work; until then
 * the screen is empty.
 */
class SubscriptionListActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, SubscriptionListActivity::class.java)
    }
}
