/*
 * Launches the inquiry top screen and clicks its Compose entries by their visible text. It checks
 * the intent each entry starts and that the close entry finishes the activity. Before launch, the
 * device is registered against the stub server in the app's own preferences file, so the user code
 * from the back end is on hand for the offer inquiry URL. The stub is closed before the screen
 * opens.
 */
package jp.co.obnoto.mangapark.ui.inquiry.top

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.di.AppModule
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.view.common.CustomWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The inquiry top as settings opens it: each entry opens the inquiry page it names, close leaves. */
@RunWith(RobolectricTestRunner::class)
class InquiryTopActivityTest {
    /**
     * An empty rule, because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Clicks, then polls up to 200 times 10 ms apart, idling the main looper and taking the next
     * started intent. nextStartedActivity removes the intent it returns, so each call sees only
     * intents started after the one before. It throws, naming the text, if nothing started.
     */
    private fun ActivityScenario<InquiryTopActivity>.clickAndTakeStarted(text: String): Intent {
        rule.onNodeWithText(text).performClick()
        lateinit var started: Intent
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            var next: Intent? = null
            onActivity { next = shadowOf(it).nextStartedActivity }
            next?.let { started = it; return started }
            Thread.sleep(10)
        }
        throw AssertionError("\"$text\" opened nothing")
    }

    @Test
    fun eachEntryOpensTheInquiryItNames() {
        // The start registers the device and keeps the user code the back end names (the stub's first device: user-1).
        val server = ParkStubServer().start()
        val client = ApiClient(server.address)
        // Registration goes into the same preferences file the app uses, and commits before the
        // screen starts.
        DeviceRepository(client, context.getSharedPreferences(AppModule.PREFS, Context.MODE_PRIVATE), "1").register()
        client.shutdown()
        server.close()
        val scenario = ActivityScenario.launch<InquiryTopActivity>(InquiryTopActivity.createIntent(context))

        val bonus = scenario.clickAndTakeStarted("無料でコインをもらう（オファー）についてのお問い合わせ")
        // The offer entry opens the in-app web view with a URL carrying the registered user code
        // as suid.
        assertEquals(CustomWebViewActivity::class.java.name, bonus.component?.className)
        assertEquals(
            "https://ow.skyflag.jp/ad/p/ow/contact?_owp=YOUR_OWP_ID&noback=1&suid=user-1",
            bonus.getStringExtra("url")
        )

        val general = scenario.clickAndTakeStarted("その他のお問い合わせ")
        // The other entry opens the general inquiry URL constant through the same url extra.
        assertEquals(InquiryTopViewModel.GENERAL_INQUIRY_URL, general.getStringExtra("url"))

        rule.onNodeWithText("閉じる").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After one idle the activity may be finishing but not yet destroyed, so either state
        // counts as closed.
        var finishing = scenario.state == Lifecycle.State.DESTROYED
        if (!finishing) scenario.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
        scenario.close()
    }
}
