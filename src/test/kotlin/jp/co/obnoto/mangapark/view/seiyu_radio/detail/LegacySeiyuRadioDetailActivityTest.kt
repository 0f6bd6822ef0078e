/*
 * Runs LegacySeiyuRadioDetailActivity and LegacySeiyuRadioPlayerActivity with Robolectric against
 * a ParkStubServer. When the server is created, its address is stored for ApiClient and the
 * binding to RadioPlaybackService is wired. openDetail waits for the episode rows and lays them
 * out. buy taps one row and confirms its purchase dialog. Each test then follows the started
 * intent, either into the player or to the coin shop.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.detail

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.ui.radio.player.RadioPlaybackService
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.seiyu_radio.player.LegacySeiyuRadioPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Radio detail as the radio tab opens it: episodes, buying one with coins, the player. */
@RunWith(RobolectricTestRunner::class)
class LegacySeiyuRadioDetailActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This runs in the initializer, so it is done before any activity is built, and again for
     * every test instance.
     */
    private val server = ParkStubServer().start().also {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, it.address).commit()
        // Robolectric does not start services on bindService. This hands the player the binder of
        // a service set up here whenever it binds to RadioPlaybackService.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, RadioPlaybackService::class.java),
            Robolectric.setupService(RadioPlaybackService::class.java).onBind(Intent())
        )
    }

    @After
    fun tearDown() = server.close()

    private fun await(condition: () -> Boolean) {
        // 800 rounds with a 25 ms sleep each make the roughly 20 s limit in the message.
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("not within 20 s")
    }

    private fun openDetail(): LegacySeiyuRadioDetailActivity {
        val activity = Robolectric.buildActivity(
            LegacySeiyuRadioDetailActivity::class.java,
            LegacySeiyuRadioDetailActivity.createIntent(context, 501, TitleGenre.RADIO)
        ).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.radio_recycler_view)
        // Four adapter items mean the detail has arrived from the server.
        await { (list.adapter?.itemCount ?: 0) == 4 }
        // No coins came with the detail, so no coin dialog pops up on open.
        assertNull(ShadowDialog.getLatestDialog())
        // Laid out 4000 pixels tall, so every episode row exists as a child that buy can find.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return activity
    }

    /** Taps the episode row showing [name] and answers the purchase dialog's positive button. */
    private fun LegacySeiyuRadioDetailActivity.buy(name: String) {
        val list = findViewById<RecyclerView>(R.id.radio_recycler_view)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.radio_chapter_name)?.text?.startsWith(name) == true }
            .performClick()
        // Lets the click's main-thread work run so the purchase dialog is showing before its
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the confirmation's work run, so the activity it starts is recorded before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun player(intent: Intent) =
        Robolectric.buildActivity(LegacySeiyuRadioPlayerActivity::class.java, intent).setup().get()

    @Test
    fun buyingWithEnoughCoinsOpensThePlayerWhichPlaysAndPauses() {
        val detail = openDetail()
        detail.buy("第2回")
        val next = shadowOf(detail).nextStartedActivity
        assertEquals(LegacySeiyuRadioPlayerActivity::class.java.name, next.component!!.className)
        // The player is told that the episode was bought in this flow.
        assertEquals(true, next.getBooleanExtra("isPurchase", false))

        val player = player(next)
        val play = player.findViewById<View>(R.id.radio_player_play)
        // The player's text fills in only after it has loaded the episode.
        await { player.findViewById<TextView>(R.id.radio_player_now_playing).text.isNotEmpty() }
        assertEquals("第2回 ゲスト回", player.findViewById<TextView>(R.id.radio_player_now_playing).text.toString())
        // The purchase took 10 coins: 500 became 490.
        assertEquals(490, server.wallet.coin().paid)
        // Playing hides the play button, and pausing shows it again.
        play.performClick()
        await { play.visibility == View.GONE }
        player.findViewById<View>(R.id.radio_player_pause).performClick()
        assertEquals(View.VISIBLE, play.visibility)

        // Bought: the episode now opens the player without asking, and does not charge again.
        val again = player(LegacySeiyuRadioPlayerActivity.createIntent(context, 5012, true, false, true, TitleGenre.RADIO))
        await { again.findViewById<View>(R.id.radio_player_pause).visibility == View.VISIBLE }
        assertEquals(490, server.wallet.coin().paid)
    }

    @Test
    fun tooFewCoinsOffersTheCoinShop() {
        val detail = openDetail()
        detail.buy("第3回")
        // With too few coins for the third episode, confirming opens BillingActivity instead of
        // the player.
        assertEquals(BillingActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }
}
