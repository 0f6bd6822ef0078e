/*
 * Opens a novel title's detail screen and the novel chapter viewer in Robolectric against a stub
 * server started for each test. The tests check shown text, started intents, the viewer's page
 * index, and the purchases and votes the stub records. setUp starts the server and commits its
 * address to the ApiClient preferences before any activity is built, and tearDown closes it. A
 * local await idles the main looper and polls a probe. texts lays out a view and returns its shown
 * TextViews, so tests wait for loads to finish before they click.
 */
package jp.co.obnoto.mangapark.ui.novel

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.NovelChapterViewerRequest
import jp.co.obnoto.mangapark.stub.CatalogData
import jp.co.obnoto.mangapark.stub.CatalogService
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.ui.novel.chapter.viewer.NovelChapterViewerActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A NOVEL title's detail and the novel viewer, as the app opens them, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class NovelScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A new catalog per test instance keeps purchased chapters from one test out of the next.
     */
    private val catalog = CatalogService(CatalogData.load())
    private lateinit var server: ParkStubServer

    @Before
    fun setUp() {
        server = ParkStubServer(catalog = catalog).start()
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Polls up to 400 times, 25 ms apart, idling the main looper before each probe so posted
     * callbacks run, and returns the first non-null result. On timeout the error carries the
     * latest AlertDialog's message and the last 15 log entries, to show where the screen stopped.
     */
    private fun <T> await(what: String, probe: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no $what within 10 s; dialog: " + (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text + " " + org.robolectric.shadows.ShadowLog.getLogs().takeLast(15).joinToString("\n") { it.msg + " " + it.throwable })
    }

    /**
     * Returns the views rather than their text, so a test can click a row through a label's
     * parent. The 1080 by 6000 layout lets the rows within that height be bound before the walk.
     */
    private fun texts(root: View): List<TextView> {
        root.measure(0, 0)
        root.layout(0, 0, 1080, 6000)
        val out = mutableListOf<TextView>()
        fun walk(v: View) {
            if (v is TextView && v.isShown) out += v
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        return out
    }

    @Test
    fun aNovelTitleShowsItsChaptersAndAReadOpensTheNovelViewer() {
        val screen = Robolectric.buildActivity(
            LegacyMangaTitleDetailActivity::class.java,
            LegacyMangaTitleDetailActivity.createIntent(context, 301, TitleGenre.NOVEL)
        ).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.catalog_list)
        // Waits for the first chapter's label. The shown text must then also contain the title,
        // the second chapter and the two price labels listed.
        val first = await("the chapters") { texts(list).firstOrNull { it.text.toString() == "第1章" } }
        val shown = texts(list).map { it.text.toString() }
        assertTrue(shown.containsAll(listOf("月灯りの書架", "第2章", "無料", "10コイン")))

        (first.parent as View).performClick()
        val started = await("the viewer") { shadowOf(screen).nextStartedActivity }
        assertEquals(NovelChapterViewerActivity::class.java.name, started.component!!.className)
        assertEquals(3001, started.getParcelableExtra<NovelChapterViewerRequest>("request")!!.chapterId)
    }

    private fun openViewer(chapterId: Int) = Robolectric.buildActivity(
        NovelChapterViewerActivity::class.java,
        NovelChapterViewerActivity.createIntent(context, NovelChapterViewerRequest(chapterId))
    ).setup().get()

    @Test
    fun theViewerPagesAChapterAndBuysTheNextWithCoinsBeforeOpeningIt() {
        // Three next clicks must leave page at 2 and bring up a dialog. Nothing is bought until
        // its positive button is pressed; after that the page text becomes the bought chapter's
        // first line and the stub records chapter 3002.
        val viewer = openViewer(3001)
        val page = viewer.findViewById<TextView>(R.id.novel_page_text)
        await("the first page") { page.text.toString().takeIf { it == "月の光が書架を照らしていた。" } }
        repeat(3) { viewer.findViewById<View>(R.id.novel_next).performClick() }
        assertEquals(2, viewer.page)

        // Only a dialog with a non-empty message is accepted, so the click cannot land on a dialog
        // that is not yet filled in.
        val confirm = await("the coin confirmation") {
            (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.findViewById<TextView>(android.R.id.message)?.text?.isNotEmpty() == true }
        }
        assertTrue(catalog.purchasedChapters().isEmpty())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("the bought chapter") { page.text.toString().takeIf { it == "本を開くと、文字が浮かび上がった。" } }
        assertEquals(setOf(3002), catalog.purchasedChapters())
    }

    @Test
    fun aRecreatedViewerKeepsItsPage() {
        val controller = Robolectric.buildActivity(
            NovelChapterViewerActivity::class.java,
            NovelChapterViewerActivity.createIntent(context, NovelChapterViewerRequest(3001))
        ).setup()
        await("the first page") { controller.get().findViewById<TextView>(R.id.novel_page_text).text.toString().takeIf { it.isNotEmpty() } }
        repeat(2) { controller.get().findViewById<View>(R.id.novel_next).performClick() }
        // recreate tears the activity down and builds a new one as on a configuration change. The
        // new instance must come back at page 2 with text shown, which is why controller.get() is
        // called again instead of keeping the old reference.
        controller.recreate()
        await("the same page") { controller.get().takeIf { it.page == 2 && it.findViewById<TextView>(R.id.novel_page_text).text.isNotEmpty() } }
    }

    @Test
    fun theViewersShareOffersXAndItsLastPageVotesForTheChapter() {
        // The share view opens a list dialog, and its first item must start an ACTION_CHOOSER
        // intent. The vote view is not shown on the first page. After two next clicks, clicking it
        // must make the stub record chapter 3001 as voted.
        val viewer = openViewer(3001)
        await("the first page") { viewer.findViewById<TextView>(R.id.novel_page_text).text.toString().takeIf { it.isNotEmpty() } }
        viewer.findViewById<View>(R.id.novel_share).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).nextStartedActivity.action)

        assertFalse(viewer.findViewById<View>(R.id.novel_vote).isShown)
        repeat(2) { viewer.findViewById<View>(R.id.novel_next).performClick() }
        viewer.findViewById<View>(R.id.novel_vote).performClick()
        await("the vote") { server.novel.votedChapters().takeIf { it == setOf(3001) } }
    }
}
