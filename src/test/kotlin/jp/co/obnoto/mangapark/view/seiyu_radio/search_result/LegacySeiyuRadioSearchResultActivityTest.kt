/*
 * Opens the voice-actor search screen for one initial and checks what it shows against the stub
 * server. Each test gets its own server, and its address goes into the API preferences before any
 * activity is built, so the screen's requests reach it. A test launches the screen, then uses
 * await to idle the main looper until the answer has changed the views. It then checks either the
 * list of actors or the empty view.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.search_result

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.InitialChar
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.view.seiyu_radio.detail.LegacySeiyuRadioDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The search by a voice actor's initial as the radio tab opens it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class LegacySeiyuRadioSearchResultActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The server starts in a field initializer, and JUnit builds a fresh instance per test, so
     * each test has its own server. commit() writes the address before returning, so it is stored
     * before launch reads it.
     */
    private val server = ParkStubServer().start().also {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, it.address).commit()
    }

    @After
    fun tearDown() = server.close()

    private fun launch(initial: InitialChar) = Robolectric.buildActivity(
        LegacySeiyuRadioSearchResultActivity::class.java,
        LegacySeiyuRadioSearchResultActivity.createIntent(context, initial)
    ).setup().get()

    /**
     * Each of the 800 rounds runs the main looper's queued tasks, which is where the network
     * answer is delivered, then sleeps 25 ms. 800 × 25 ms is the 20 s named in the message.
     */
    private fun await(condition: () -> Boolean) {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("not within 20 s")
    }

    @Test
    fun listsTheActorsTitlesAndOpensOne() {
        val activity = launch(InitialChar.A)
        // The screen sets its content view when the first answer arrives.
        await { activity.findViewById<View>(R.id.radio_search_recycler)?.visibility == View.VISIBLE }
        val list = activity.findViewById<RecyclerView>(R.id.radio_search_recycler)
        // Lays the list out in a fixed 1080×1920 box so that it creates its row views. Without
        // this step getChildAt(0) would find no child.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        assertEquals("青山 みなみ", row.findViewById<TextView>(R.id.radio_search_actor_name).text.toString())
        row.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LegacySeiyuRadioDetailActivity::class.java.name, next.component!!.className)
        assertEquals(501, next.getIntExtra(LegacySeiyuRadioDetailActivity.BUNDLE_TITLE_ID, 0))
        assertEquals("RADIO", next.getStringExtra(LegacySeiyuRadioDetailActivity.BUNDLE_TITLE_GENRE_NUMBER))
    }

    @Test
    fun noActorShowsTheEmptyView() {
        val activity = launch(InitialChar.SA)
        await { activity.findViewById<View>(R.id.radio_search_empty)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.radio_search_recycler).visibility)
    }
}
