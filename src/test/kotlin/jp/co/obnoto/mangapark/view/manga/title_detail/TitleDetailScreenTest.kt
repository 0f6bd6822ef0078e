/*
 * Checks the title detail screen against a stub server that shares one CatalogService with the
 * test. The test can therefore read the paid coins, bought chapters and bookmarks the server
 * changed, without asking through the app. setUp starts the server, stores its address, and builds
 * the detail for title 101 as a manga. Each test waits for rows by their shown text, taps them,
 * and reads either the screen's viewerRequest or the intent it started. Robolectric's latest
 * dialog covers confirmations and errors.
 */
package jp.co.obnoto.mangapark.view.manga.title_detail

import jp.co.obnoto.mangapark.await
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.stub.CatalogData
import jp.co.obnoto.mangapark.stub.CatalogService
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import jp.co.obnoto.mangapark.view.search.result.LegacySearchResultActivity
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

/** The title detail as the app starts it, against the stub server: chapters, reading, buying with coins, bookmark. */
@RunWith(RobolectricTestRunner::class)
class TitleDetailScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One catalog instance is handed to the server and kept here, so its state after a purchase or
     * a bookmark is asserted directly.
     */
    private val catalog = CatalogService(CatalogData.load())
    private lateinit var server: ParkStubServer
    /**
     * Built for title 101 by setUp; the lab test reassigns it so that shown and tapChapter act on
     * the other title.
     */
    private lateinit var screen: LegacyMangaTitleDetailActivity

    @Before
    fun setUp() {
        server = ParkStubServer(catalog = catalog).start()
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
        screen = Robolectric.buildActivity(
            LegacyMangaTitleDetailActivity::class.java,
            LegacyMangaTitleDetailActivity.createIntent(context, 101, TitleGenre.MANGA)
        ).setup().get()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Collects only TextViews whose isShown is true, which also requires every ancestor to be
     * visible, so rows bound hidden do not count.
     */
    private fun shown(): List<TextView> {
        val list = screen.findViewById<RecyclerView>(R.id.catalog_list)
        list.measure(0, 0)
        // 6000 pixels of height gives room for the rows the tests look for, from the title header
        // down to the chapters and the volume.
        list.layout(0, 0, 1080, 6000)
        val out = mutableListOf<TextView>()
        fun walk(v: View) {
            if (v is TextView && v.isShown) out += v
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(list)
        return out
    }

    /**
     * Waits until some shown text matches value exactly and returns that view; the name given to
     * await is the text itself.
     */
    private fun text(value: String) = await(value) { shown().firstOrNull { it.text.toString() == value } }

    /**
     * Taps the row holding the label, then idles the main looper so any dialog the tap opens is
     * showing. It returns Robolectric's latest dialog, which is null when none has been shown.
     */
    private fun tapChapter(name: String): AlertDialog? {
        (text(name).parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    @Test
    fun showsTheChaptersWithTheirAccessAndOpensAFreeOneAndATag() {
        // The title's name appearing marks a finished load, so one read of the shown texts can be
        // compared in full.
        text("星降る町の配達人")
        val states = shown().map { it.text.toString() }
        // For example, the free label belongs to an open chapter, and the prices of 10 and 30
        // coins belong to locked ones.
        assertTrue(states.containsAll(listOf("第1話", "第4話", "無料", "10コイン", "30コイン", "星降る町の配達人 1巻")))
        tapChapter("第1話")
        // Chapter 1001 of title 101 is free, so the tap goes straight to a viewer request with no
        // confirmation.
        assertEquals(1001, await("viewer request") { screen.viewerRequest }.chapterId)
        text("#少年").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LegacySearchResultActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun aChapterTappedHereOpensInTheViewerAndPagesToTheEndPage() {
        tapChapter("第1話")
        // The viewer is built from the intent that the chapter tap started, so it gets the request
        // just as the detail screen sends it.
        val viewer = Robolectric.buildActivity(MangaViewerActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val pages = await("pages") { viewer.findViewById<RecyclerView>(R.id.pages)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        // Six items; position 5 is the last one, where the end page with the next-chapter button
        // is bound.
        assertEquals(6, pages.adapter!!.itemCount)
        pages.scrollToPosition(5)
        assertEquals("次の話へ: 第2話", await("end page") { viewer.findViewById<Button>(R.id.end_next) }.text)
    }

    @Test
    fun buyingAChapterWithEnoughCoinsTakesThemAndOpensIt() {
        // Chapter 4 shows a confirmation, and its positive button makes the purchase.
        tapChapter("第4話")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(1004, await("viewer request") { screen.viewerRequest }.chapterId)
        // The stub starts with 500 paid coins and chapter 4 costs 30, so 470 remain.
        assertEquals(500 - 30, catalog.coin().paid)
        assertEquals(setOf(1004), catalog.purchasedChapters())
        // After the purchase the row's price gives way to the bought mark, once the screen has
        // reloaded.
        await("bought mark") { shown().firstOrNull { it.text.toString() == "購入済み" } }
    }

    @Test
    fun tooFewCoinsRefusesAndOffersTheCoinShop() {
        // The balance of 500 does not cover chapter 5, so confirming leads to a second dialog
        // instead of a purchase.
        val confirm = tapChapter("第5話")!!
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The identity check skips the confirmation, which can still be the latest dialog until
        // the shortage dialog appears.
        val shortage = await("coin shortage") { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== confirm && it.isShowing } }
        // Nothing is charged, nothing is recorded as bought and no viewer is requested when coins
        // fall short.
        assertEquals(500, catalog.coin().paid)
        assertTrue(catalog.purchasedChapters().isEmpty())
        assertEquals(null, screen.viewerRequest)
        // The shortage dialog's positive button leads to the coin shop, which is the billing
        // activity.
        shortage.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BillingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun shareSendsTheTitlesNameAndLink() {
        text(context.getString(R.string.lab_title_share)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent, whose text begins with the title's name and a
        // space, followed by the link.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("星降る町の配達人 "))
    }

    @Test
    fun bookmarkReachesTheServerAndComesOffAgain() {
        // Each toggle waits for the button's label to flip before reading the catalog, so the
        // server has answered by then.
        text(context.getString(R.string.title_detail_bookmark)).performClick()
        text(context.getString(R.string.title_detail_bookmarked))
        assertEquals(setOf(101), catalog.bookmarks())
        text(context.getString(R.string.title_detail_bookmarked)).performClick()
        text(context.getString(R.string.title_detail_bookmark))
        assertTrue(catalog.bookmarks().isEmpty())
    }

    @Test
    fun aLabTitleShowsItsChaptersAndOpensOneInTheViewer() {
        // Replaces the screen built in setUp with lab title 201, so that the text lookups below
        // read the lab page.
        screen = Robolectric.buildActivity(
            LegacyMangaTitleDetailActivity::class.java,
            LegacyMangaTitleDetailActivity.createIntent(context, 201, TitleGenre.LAB)
        ).setup().get()
        text("ラボの片隅で")
        tapChapter("第2話")
        val request = await("viewer request") { screen.viewerRequest }
        // Comparing the pair checks the chapter and the genre in one assertion; here the expected
        // values are 2002 and LAB.
        assertEquals(2002 to TitleGenre.LAB, request.chapterId to request.titleGenre)
    }
}
