/*
 * Drives a first launch end to end against ParkStubServer. setUp starts the server and stores its
 * address before any activity is built. `tutorialEnd` builds the splash, waits for the tutorial it
 * starts, builds that and taps next, and `started` drains the intents the tutorial launched. One
 * test compares the recommended rows with the stub catalog and taps the first; the other launches
 * with a chapter link, accepts the offer and checks the viewer request.
 */
package jp.co.obnoto.mangapark.view.firstLaunchTutorial

import jp.co.obnoto.mangapark.await
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.stub.CatalogData
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.stub.TutorialAdData
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import jp.co.obnoto.mangapark.view.splash.SplashActivity
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity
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

/** The tutorial's end against the stub server: the recommended titles, and the title of the link the app was first opened with. */
@RunWith(RobolectricTestRunner::class)
class TutorialEndTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ParkStubServer

    @Before
    fun setUp() {
        server = ParkStubServer().start()
        // commit writes synchronously, so the address is stored before the splash reads
        // preferences.
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() = server.close()

    /** First launch from [intent] through the splash to the tutorial's last page. */
    private fun tutorialEnd(intent: Intent): Activity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // nextStartedActivity is null until the splash has started something, and each call
        // consumes the intent it returns.
        val next = await("tutorial") { shadowOf(splash).nextStartedActivity }
        // The tutorial is built from the exact intent the splash started, so whatever the splash
        // forwarded, such as the link, reaches it.
        val tutorial = Robolectric.buildActivity(FirstLaunchTutorialActivity::class.java, next).setup().get()
        tutorial.findViewById<TextView>(R.id.tutorial_next).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return tutorial
    }

    /** The Activities [this] started, first started first. */
    private fun Activity.started(): List<Intent> = generateSequence { shadowOf(this).nextStartedActivity }.toList().reversed()

    @Test
    fun recommendedTitlesShowAndATapOpensItsDetailAboveTheTop() {
        // The package's launch intent is an ordinary first launch with no link.
        val tutorial = tutorialEnd(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        val catalog = CatalogData.load().titles
        // Expected names are the catalog names of the ids listed under "first_launch", in that
        // order. first throws if an id is missing from the catalog.
        val expected = TutorialAdData.load().targets.getValue("first_launch").map { id -> catalog.first { it.id == id }.name }
        val list = tutorial.findViewById<RecyclerView>(R.id.tutorial_titles)
        // The block yields null until at least as many TextView rows as expected names have been
        // laid out.
        val rows = await("recommended titles") {
            (0 until list.childCount).mapNotNull { list.getChildAt(it) as? TextView }.takeIf { it.size >= expected.size }
        }
        assertEquals(expected, rows.map { it.text.toString() })

        rows[0].performClick()
        val started = await("navigation") { tutorial.started().takeIf { it.isNotEmpty() } }
        // The top screen is started before the detail, so the detail sits above it in the back
        // stack.
        assertEquals(listOf(LegacyTopActivity::class.java.name, LegacyMangaTitleDetailActivity::class.java.name), started.map { it.component!!.className })
        // The first recommended row is expected to open title 102.
        assertEquals(102, started[1].getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
        assertTrue(tutorial.isFinishing)
    }

    @Test
    fun aChapterLinkTheAppWasFirstOpenedWithIsOfferedAndOkOpensThatChapter() {
        // An explicit SplashActivity intent carrying a VIEW link for title 101, chapter 1002.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("mangapark://title/101/chapter/1002"), context, SplashActivity::class.java)
        val tutorial = tutorialEnd(intent)
        val popup = await("popup") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        val message = popup.findViewById<TextView>(android.R.id.message)!!
        // The message can be filled after the dialog shows, so this waits until it equals title
        // 101's catalog name.
        await("title name") { message.text.toString().takeIf { it == CatalogData.load().titles.first { t -> t.id == 101 }.name } }

        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val started = await("navigation") { tutorial.started().takeIf { it.isNotEmpty() } }
        assertEquals(listOf(LegacyTopActivity::class.java.name, MangaViewerActivity::class.java.name), started.map { it.component!!.className })
        // The single-argument getParcelableExtra is deprecated in newer SDKs, hence the
        // suppression.
        @Suppress("DEPRECATION")
        assertEquals(1002, started[1].getParcelableExtra<MangaViewerRequest>("request")!!.chapterId)
    }
}
