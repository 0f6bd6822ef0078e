/*
 * Starts the magazine issue list and detail activities with Robolectric against a stub server
 * backed by a catalog the test keeps a handle on. That handle lets each test read the coin balance
 * and purchased volumes after a purchase. setUp stores the stub's address under the API address
 * key before any activity starts, and each test gets a fresh server. The cases cover: listing
 * issues and opening a row, buying with enough coins and reading the bought pages, too few coins
 * leading to the coin shop, and a failed load offering a retry.
 */
package jp.co.obnoto.mangapark.ui.manga.issue

import jp.co.obnoto.mangapark.await
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.stub.CatalogData
import jp.co.obnoto.mangapark.stub.CatalogService
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailActivity
import jp.co.obnoto.mangapark.ui.manga.issue.list.IssueListActivity
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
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

/** The magazine issue screens as the app starts them, against the stub server: listing, and buying with coins. */
@RunWith(RobolectricTestRunner::class)
class IssueScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same catalog instance is passed to the server, so purchases made through the screens
     * show up in it.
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
     * Measures and lays the list out at 1080 by 4000 so rows get bound, then collects the text of
     * every shown TextView depth-first.
     */
    private fun Activity.texts(): List<String> {
        val list = findViewById<RecyclerView>(R.id.catalog_list)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        val out = mutableListOf<String>()
        fun walk(v: android.view.View) {
            if (v is TextView && v.isShown) out += v.text.toString()
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(list)
        return out
    }

    /**
     * Waits for the buy button to show, clicks it, then confirms the dialog. The dialog is
     * returned so callers can tell a later dialog apart from it.
     */
    private fun buyIssue(id: Int): Pair<Activity, AlertDialog> {
        val page = Robolectric.buildActivity(IssueDetailActivity::class.java, IssueDetailActivity.createIntent(context, id)).setup().get()
        await("buy button") { page.findViewById<TextView>(R.id.volume_buy)?.takeIf { it.isShown } }.performClick()
        val confirm = await("buy confirmation") { ShadowDialog.getLatestDialog() as AlertDialog? }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return page to confirm
    }

    @Test
    fun listShowsTheMagazinesIssuesAndARowOpensItsPage() {
        val list = Robolectric.buildActivity(IssueListActivity::class.java, IssueListActivity.createIntent(context, 401)).setup().get()
        // Waits until the rendered rows include the second issue's title, so the list has loaded.
        await("issues") { list.texts().takeIf { "週刊パークマガジン 2号" in it } }
        list.findViewById<TextView>(R.id.volume_detail).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(IssueDetailActivity::class.java.name, next.component!!.className)
        // The first row's detail button opens the page of issue 7001.
        assertEquals(7001, next.getIntExtra("issueId", 0))
    }

    @Test
    fun buyingWithEnoughCoinsTakesThemAndOpensTheViewerOnTheIssuesPages() {
        val (page, _) = buyIssue(7001)
        val viewer = await("viewer") { shadowOf(page).nextStartedActivity }
        assertEquals(MangaViewerActivity::class.java.name, viewer.component!!.className)
        // Starting from 500 paid coins, buying issue 7001 takes 300.
        assertEquals(500 - 300, catalog.coin().paid)
        assertEquals(setOf(7001), catalog.purchasedVolumes())
        val reader = Robolectric.buildActivity(MangaViewerActivity::class.java, viewer).setup().get()
        // Waits until the viewer's page list has items before counting them.
        val pages = await("issue pages") { reader.findViewById<RecyclerView>(R.id.pages)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        // Bought: all six pages, then the end page.
        assertEquals(7, pages.adapter!!.itemCount)
    }

    @Test
    fun tooFewCoinsRefusesAndOffersTheCoinShop() {
        val (page, confirm) = buyIssue(7002)
        // A showing dialog other than the confirmation is the shortage notice.
        val shortage = await("coin shortage") { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== confirm && it.isShowing } }
        // The refused purchase leaves 500 paid coins and no purchased volume.
        assertEquals(500, catalog.coin().paid)
        assertTrue(catalog.purchasedVolumes().isEmpty())
        shortage.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BillingActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPageThatFailsToLoadOffersToTryAgain() {
        // Id 9999 is not in the catalog, so loading fails.
        Robolectric.buildActivity(IssueDetailActivity::class.java, IssueDetailActivity.createIntent(context, 9999)).setup()
        val error = await("load error") { ShadowDialog.getLatestDialog() as AlertDialog? }
        // The neutral button retries; because the load fails again, a new error dialog must
        // appear.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        await("the error again") { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== error && it.isShowing } }
    }
}
