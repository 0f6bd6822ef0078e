/*
 * Drives the special page end to end under Robolectric, against a stub server that each test
 * starts fresh. The server's address goes into the API client's preferences before any screen is
 * built. Most tests reach the page the way a banner does: ActionRouter routes a display event on a
 * bare host activity, and the intent it starts is used to build the special activity. Each check
 * then lays out the page's list, walks its views and waits for bound rows, because the page loads
 * its titles asynchronously from the stub.
 */
package jp.co.obnoto.mangapark.view.manga.special

import jp.co.obnoto.mangapark.await
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.util.ActionRouter
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A special page as a banner event opens it, against the stub server: its titles, and their favourites. */
@RunWith(RobolectricTestRunner::class)
class SpecialScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Started in setUp and closed in tearDown, so every test talks to a server with the stub's
     * starting state.
     */
    private lateinit var server: ParkStubServer

    @Before
    fun setUp() {
        server = ParkStubServer().start()
        // commit() writes synchronously, so the address is stored before the activity under test
        // reads it.
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Returns the list and every view below it, in depth-first pre-order, after one forced pass of
     * measure and layout.
     */
    private fun Activity.views(): List<View> {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        // Without a measure and layout pass the list binds no rows under Robolectric; the layout
        // box of 1080 by 4000 decides how many rows get bound.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        val out = mutableListOf<View>()
        fun walk(v: View) {
            out += v
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(list)
        return out
    }

    private fun openFromEvent(): Activity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The event's fields are mostly zero or empty; only its type DISPLAY and the id 1 are set
        // apart, and the router turns it into a started intent rather than opening anything
        // itself.
        ActionRouter(host).route(Event(1, EventType.DISPLAY, "", "", 0, 1, 0, 0, "", UpdateDay.NONE, 0, TitleGenre.NONE, 0L, 0L, ""))
        val intent = shadowOf(host).nextStartedActivity
        // Fails here if the router picked another screen, before the page is built from an intent
        // it did not mean for it.
        assertEquals(LegacyMangaSpecialActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(LegacyMangaSpecialActivity::class.java, intent).setup().get()
    }

    @Test
    fun aSpecialEventOpensItsPageWithItsTitles() {
        val page = openFromEvent()
        // The block yields null while no title name is bound, so await returns only once the
        // asynchronous load has filled the list.
        val names = await("titles") {
            page.views().filter { it.id == R.id.special_title_name }.map { (it as TextView).text.toString() }.takeIf { it.isNotEmpty() }
        }
        assertEquals(listOf("星降る町の配達人", "ラボの片隅で"), names)
        // A lab title opens the lab title's page.
        page.views().first { it.parent is RecyclerView && it.findViewById<TextView>(R.id.special_title_name)?.text == "ラボの片隅で" }.performClick()
        val detail = shadowOf(page).nextStartedActivity
        assertEquals(TitleGenre.LAB, detail.getSerializableExtra(LegacyMangaTitleDetailActivity.EXTRA_GENRE))
    }

    @Test
    fun theFavouriteButtonAddsAndRemovesTheBookmark() {
        val page = openFromEvent()
        // Looks the button up again on every call, because a rebind can replace the view that an
        // earlier lookup returned.
        fun favourite() = await("favourite button") { page.views().firstOrNull { it.id == R.id.special_title_favorite } }
        favourite().performClick()
        // The stub records the bookmark under title 101, so the click must have reached the
        // server, not only changed the button.
        await("bookmark added") { server.viewer.isBookmarked(101).takeIf { it } }
        // Waits for the selected state, which shows the page has taken in the bookmark, and clicks
        // the same button again to remove it.
        await("page shows it") { favourite().takeIf { it.isSelected } }.performClick()
        await("bookmark removed") { (!server.viewer.isBookmarked(101)).takeIf { it } }
    }

    @Test
    fun closingTheErrorOfAFailedFirstLoadLeavesThePage() {
        // Built straight from createIntent with id 999, which this test expects the stub to fail
        // on, so the first load errors.
        val page = Robolectric.buildActivity(LegacyMangaSpecialActivity::class.java, LegacyMangaSpecialActivity.createIntent(context, 999)).setup().get()
        val dialog = await("error dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs what the dialog's negative button posted to the main looper, which includes the
        // finish that the next line checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.isFinishing)
    }
}
