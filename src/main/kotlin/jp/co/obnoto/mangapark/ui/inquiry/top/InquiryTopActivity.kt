/*
 * Hosts the Compose inquiry top and turns its view model's OpenUrl events into the in-app browser.
 * Events arrive wrapped for single delivery. An event already handled, for example when it is
 * redelivered after rotation, does not open the browser a second time.
 */
package jp.co.obnoto.mangapark.ui.inquiry.top

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import dagger.android.AndroidInjection
import javax.inject.Inject
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity

/** The inquiry top (settings, login): hosts InquiryTopScreen and opens the inquiry page it names in the in-app browser. */
class InquiryTopActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the same model survives rotation and is shared with
        // InquiryTopScreen.
        val model = ViewModelProvider(this, viewModelFactory)[InquiryTopViewModel::class.java]
        model.state.observe(this) { event ->
            val contact = event.getContentIfNotHandled()
            // Reset events and events already handled do nothing here.
            if (contact is ContactEvent.OpenUrl) {
                startActivity(CustomWebViewActivity.createIntent(this, title = getString(R.string.inquiry_title), url = contact.url))
                // Runs after startActivity, once for each URL opened.
                model.reset()
            }
        }
        setContent {
            InquiryTopScreen(model = model, finishActivity = ::finish)
        }
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, InquiryTopActivity::class.java)
    }
}
