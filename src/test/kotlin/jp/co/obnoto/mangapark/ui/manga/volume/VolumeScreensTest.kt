/*
 * Drives the volume list and volume detail screens through Robolectric against a locally started
 * stub server, then checks shown text, started intents and the stub catalog's coins and purchases.
 * Each test builds a fresh CatalogService and server. setUp starts the server and commits its
 * address into the ApiClient preferences before any activity is built, so the screens a test
 * creates talk to that server, and tearDown closes it. Helpers lay out the catalog list to read
 * its shown text, open a detail screen, and tap its buy button to get the confirmation dialog. The
 * last test skips the activity and drives VolumeDetailViewModel directly over the same server.
 */
package jp.co.obnoto.mangapark.ui.manga.volume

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
import io.grpc.Status
import jp.co.obnoto.mangapark.data.repository.VolumeRepository
import jp.co.obnoto.mangapark.domain.usecase.volume.GetVolumeUseCase
import jp.co.obnoto.mangapark.domain.usecase.volume.PurchaseVolumeUseCase
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailAction
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailViewModel
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListActivity
import jp.co.obnoto.mangapark.data.model.view.section.ListSectionKind
import jp.co.obnoto.mangapark.data.model.view.store.StoreTag
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import app.api.proto.volume.PurchaseVolumeRequest
import jp.co.obnoto.mangapark.stub.CatalogData
import jp.co.obnoto.mangapark.stub.CatalogService
import jp.co.obnoto.mangapark.stub.ParkStubServer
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
import tracking.Tracker

/** The volume screens as the app starts them, against the stub server: listing, buying with coins, and reading in the viewer. */
@RunWith(RobolectricTestRunner::class)
class VolumeScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so this catalog and its coin and purchase state
     * start over in every test; tests read it directly to check balances and purchased volumes.
     */
    private val catalog = CatalogService(CatalogData.load())
    private lateinit var server: ParkStubServer

    @Before
    fun setUp() {
        // The server must be running and its address written before an activity is set up. commit
        // is synchronous, so the screen's first read of the preference already sees the address.
        server = ParkStubServer(catalog = catalog).start()
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Collects the text of every shown TextView under catalog_list, depth first. Measuring and
     * laying the list out in a 1080 by 4000 frame makes it bind the rows that fit, so text in rows
     * past that height would be missing.
     */
    private fun Activity.texts(): List<String> {
        val list = findViewById<RecyclerView>(R.id.catalog_list)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        val out = mutableListOf<String>()
        fun walk(v: android.view.View) {
            // isShown is false for a view that is hidden itself or sits under a hidden parent, so
            // hidden labels are left out.
            if (v is TextView && v.isShown) out += v.text.toString()
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(list)
        return out
    }

    /**
     * setup() takes the activity through to resumed, but its data still loads asynchronously, so
     * callers wait before reading the screen.
     */
    private fun openVolume(id: Int) =
        Robolectric.buildActivity(VolumeDetailActivity::class.java, VolumeDetailActivity.createIntent(context, id)).setup().get()

    /**
     * Waits until the buy button is shown and clicks it, then idles the main looper so the dialog
     * the click posts exists before the latest dialog is fetched; the cast fails if that dialog is
     * not an AlertDialog.
     */
    private fun tapBuy(activity: Activity): AlertDialog {
        await("buy button") { activity.findViewById<TextView>(R.id.volume_buy)?.takeIf { it.isShown } }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun listShowsTheTitlesVolumesAndOpensAVolumesPage() {
        val list = Robolectric.buildActivity(VolumeListActivity::class.java, VolumeListActivity.createIntent(context, 101)).setup().get()
        await("volumes") { list.texts().takeIf { "星降る町の配達人 2巻" in it } }
        // findViewById returns the first match in the hierarchy, so this taps the first row's
        // detail view, expected to start a page for volume 5001.
        list.findViewById<TextView>(R.id.volume_detail).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(VolumeDetailActivity::class.java.name, next.component!!.className)
        assertEquals(5001, next.getIntExtra("volumeId", 0))
    }

    /**
     * Checks three navigations: the page's view-all row opens the title detail for title 101, the
     * same-author section's header opens a store list tagged SAME_AUTHOR_TITLES for title 101, and
     * a listed volume's read view starts the viewer.
     */
    @Test
    fun aVolumesTitleAndSameAuthorRowsOpenTheirScreensAndAListedVolumeOpensTheViewer() {
        val page = openVolume(5001)
        await("title row") { page.findViewById<TextView>(R.id.volume_view_all)?.takeIf { it.isShown } }.performClick()
        // nextStartedActivity returns null until a start is recorded and removes the intent it
        // returns, so polling waits for the click's start, and the next query sees only later
        // starts.
        val detail = await("title detail") { shadowOf(page).nextStartedActivity }
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(101, detail.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
        // The section is found by its view tag, the ListSectionKind value, so it must be bound
        // within the list's current layout for the lookup to succeed.
        page.findViewById<RecyclerView>(R.id.catalog_list).findViewWithTag<android.view.View>(ListSectionKind.SAME_AUTHOR_TITLES.value)
            .findViewById<android.view.View>(R.id.three_columns_header).performClick()
        val sameAuthor = await("same-author list") { shadowOf(page).nextStartedActivity }
        assertEquals(StoreTag.SAME_AUTHOR_TITLES, sameAuthor.getSerializableExtra("storeTag"))
        assertEquals(101, sameAuthor.getIntExtra("titleId", 0))

        val list = Robolectric.buildActivity(VolumeListActivity::class.java, VolumeListActivity.createIntent(context, 101)).setup().get()
        await("volumes") { list.texts().takeIf { "星降る町の配達人 2巻" in it } }
        list.findViewById<TextView>(R.id.volume_read).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MangaViewerActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun buyingWithEnoughCoinsTakesThemAndUnlocksTheVolume() {
        // Volume 5001 is confirmed with the dialog's positive button. The paid balance must then
        // go from 500 to 500 - 400 = 100, only 5001 must be purchased, and the buy button must no
        // longer be visible.
        val page = openVolume(5001)
        tapBuy(page).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until a row shows the purchased label before reading the stub's state, so the
        // asserts follow the finished purchase.
        await("purchase") { page.texts().takeIf { "購入済み" in it } }
        assertEquals(500 - 400, catalog.coin().paid)
        assertEquals(setOf(5001), catalog.purchasedVolumes())
        assertTrue(page.findViewById<TextView>(R.id.volume_buy).visibility != android.view.View.VISIBLE)
    }

    @Test
    fun readingABoughtVolumeOpensTheViewerWithAllItsPages() {
        // The purchase is made on the stub catalog itself before the screen opens, so the page
        // loads already owned and the test waits for the volume_trial view instead of buying.
        catalog.purchase(PurchaseVolumeRequest.newBuilder().setVolumeId(5001).build())
        val page = openVolume(5001)
        await("read button") { page.findViewById<TextView>(R.id.volume_trial)?.takeIf { it.isShown } }.performClick()
        val next = await("viewer") { shadowOf(page).nextStartedActivity }
        assertEquals(MangaViewerActivity::class.java.name, next.component!!.className)
        // Robolectric records started activities but does not launch them, so the recorded intent
        // is used to build the viewer.
        val viewer = Robolectric.buildActivity(MangaViewerActivity::class.java, next).setup().get()
        val pages = await("pages") { viewer.findViewById<RecyclerView>(R.id.pages)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        // The adapter is expected to hold 8 + 1 = 9 items.
        assertEquals(8 + 1, pages.adapter!!.itemCount)
    }

    @Test
    fun tooFewCoinsRefusesAndOffersCoins() {
        // Volume 5002's confirmation leads to a second dialog. The await picks it by identity, as
        // a showing dialog that is not the confirm one.
        val page = openVolume(5002)
        val confirm = tapBuy(page)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val shortage = await("coin shortage") { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== confirm && it.isShowing } }
        // The shortage message must match the string resource, the paid coins stay at 500 and
        // nothing is purchased; the shortage dialog's positive button must then start
        // BillingActivity.
        assertEquals(context.getString(R.string.catalog_coin_shortage_message), shortage.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(500, catalog.coin().paid)
        assertTrue(catalog.purchasedVolumes().isEmpty())
        shortage.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BillingActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFailedPurchaseOtherThanTooFewCoinsIsANoticeWithRetry() {
        // Builds the view model by hand over a new ApiClient to the same server, so its LiveData
        // can be read without an activity.
        val repository = VolumeRepository(ApiClient(server.address))
        val viewModel = VolumeDetailViewModel(GetVolumeUseCase(repository), Tracker(), PurchaseVolumeUseCase(repository))
        val actions = mutableListOf<VolumeDetailAction>()
        // observeForever keeps events active without a lifecycle owner, so every action emitted
        // during the purchase is collected.
        viewModel.events.observeForever { it.getContentIfNotHandled()?.let(actions::add) }
        // Buying volume 9999 must produce a notice with the NOT_FOUND code and a retry action,
        // with no shortage or purchased action and the paid balance left at 500.
        viewModel.purchase(9999)
        val notice = await("notice") { viewModel.notices.value }
        assertEquals(Status.Code.NOT_FOUND.value(), notice.code)
        assertTrue(notice.retryAction != null)
        assertTrue(actions.none { it is VolumeDetailAction.ShowCoinShortage || it is VolumeDetailAction.Purchased })
        assertEquals(500, catalog.coin().paid)
    }
}
