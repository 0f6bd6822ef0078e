/*
 * Opens the store list screen for each store tag through the intent factory the store tab uses,
 * against a stub server whose address is stored in shared preferences. Most tags are checked
 * through the view-based RecyclerView: rows() forces a layout so child rows exist, texts()
 * collects shown TextViews, and names() takes each row's first text as its name. Ranking, time
 * sale and free volume are checked through the Compose rule instead. Waits go through await, which
 * is given blocks that return null until the expected state is reached. Failure tests close the
 * server, point the app at a free port, then start a server on that same port.
 */
package jp.co.obnoto.mangapark.ui.store.list

import jp.co.obnoto.mangapark.await
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import app.api.proto.volume.PurchaseVolumeRequest
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.view.store.StoreTag
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.ui.manga.issue.detail.IssueDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The store lists as the store tab starts them (StoreListActivity.createIntent), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StoreListActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Nullable because serveNothing closes it and serve replaces it during a test. tearDown closes
     * whichever server is current.
     */
    private var server: ParkStubServer? = null

    /**
     * Starts the server, keeps it for tearDown, and commits its address synchronously so
     * activities opened afterwards call it.
     */
    private fun serve(server: ParkStubServer) {
        this.server = server.start()
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @Before
    fun setUp() = serve(ParkStubServer())

    /** Closes the server and points the app at a free port where nothing listens yet; answers that port. */
    private fun serveNothing(): Int {
        server!!.close()
        // Binding port 0 gets a free port from the system. use closes the socket at once, so the
        // port is left unbound and calls to it fail until a server takes it.
        val port = ServerSocket(0).use { it.localPort }
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, "127.0.0.1:$port").commit()
        return port
    }

    @After
    fun tearDown() {
        server?.close()
    }

    /**
     * setup() takes the activity through create, start and resume, so its load has begun when this
     * returns.
     */
    private fun open(tag: StoreTag, tagId: Int = 0, titleId: Int = 0): Activity =
        Robolectric.buildActivity(StoreListActivity::class.java, StoreListActivity.createIntent(context, tag, tagId, titleId)).setup().get()

    private fun Activity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.store_list)
        // An explicit measure and a 1080 by 4000 px layout make the RecyclerView create its child
        // rows. Rows that fall beyond that height are not among the children.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map(list::getChildAt)
    }

    /**
     * Walks depth-first in child order and skips hidden TextViews, so a row's first entry is its
     * first shown text.
     */
    private fun View.texts(): List<String> = when {
        this is TextView && isShown -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * first() throws on a row that has no shown text.
     */
    private fun Activity.names() = rows().map { it.texts().first() }

    /**
     * Null while the message view is hidden, so awaiting it waits until an empty or error message
     * shows.
     */
    private fun Activity.message(): String? =
        findViewById<TextView>(R.id.store_list_message).takeIf { it.isShown }?.text?.toString()

    /** Taps [button] (the row itself when null) of the row named [name]; answers the screen started. */
    private fun Activity.tap(name: String, button: Int? = null): Intent {
        // Waits for the row, then clicks the row or its child button. Idling the main looper lets
        // the click's start run before nextStartedActivity is read.
        val row = await("row $name") { rows().firstOrNull { it.texts().firstOrNull() == name } }
        (if (button == null) row else row.findViewById(button)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun eachTagOpensItsListWithTheStubsItems() {
        // The store tab opens the park-limited list with the store's id: store.json's id 1, its parkLimited row.
        val expected = mapOf(
            open(StoreTag.PARK_LIMITED, tagId = 1) to listOf("星降る町の配達人"),
            open(StoreTag.MAGAZINE) to listOf("週刊パークマガジン 3号", "週刊パークマガジン 2号", "週刊パークマガジン 1号"),
            open(StoreTag.COMPONENT_TITLES, titleId = 401) to listOf("星降る町の配達人", "坂の上の料理店"),
            open(StoreTag.UPDATED) to listOf("星降る町の配達人 3巻", "坂の上の料理店 1巻", "星降る町の配達人 2巻", "星降る町の配達人 1巻"),
            open(StoreTag.SAME_AUTHOR_TITLES, titleId = 101) to listOf("坂の上の料理店")
        )
        // All five activities load side by side. Each wait passes only when the names equal the
        // expected list in the same order.
        for ((activity, names) in expected) await("$names") { activity.names().takeIf { it == names } }
    }

    @Test
    fun aTapOpensTheScreenItNamesWithItsId() {
        val byTag = open(StoreTag.PARK_LIMITED, tagId = 1).tap("星降る町の配達人")
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, byTag.component!!.className)
        assertEquals(101, byTag.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))

        assertEquals(102, open(StoreTag.SAME_AUTHOR_TITLES, titleId = 101).tap("坂の上の料理店").getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
        assertEquals(101, open(StoreTag.COMPONENT_TITLES, titleId = 401).tap("星降る町の配達人").getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))

        val volumes = open(StoreTag.UPDATED)
        // One UPDATED row has separate detail and read buttons. Volume 5101 reaches
        // VolumeDetailActivity as volumeId and the viewer as the request's chapterId.
        val detail = volumes.tap("坂の上の料理店 1巻", R.id.store_chapter_detail)
        assertEquals(VolumeDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(5101, detail.getIntExtra("volumeId", 0))
        val read = volumes.tap("坂の上の料理店 1巻", R.id.store_chapter_read)
        assertEquals(MangaViewerActivity::class.java.name, read.component!!.className)
        assertEquals(5101, read.getParcelableExtra<MangaViewerRequest>("request")!!.chapterId)

        // Magazine rows open the issue detail with the issue id instead of a volume id.
        val issue = open(StoreTag.MAGAZINE).tap("週刊パークマガジン 3号", R.id.store_chapter_detail)
        assertEquals(IssueDetailActivity::class.java.name, issue.component!!.className)
        assertEquals(7003, issue.getIntExtra("issueId", 0))
    }

    @Test
    fun theRankingListsBestSellersFirstAndItsButtonsOpenTheVolume() {
        val scenario = ActivityScenario.launch<StoreListActivity>(StoreListActivity.createIntent(context, StoreTag.RANKING))
        // waitForIdle inside the block lets Compose settle on every poll, and getOrNull turns a
        // missing node into null so await keeps trying.
        await("ranking") { rule.waitForIdle(); runCatching { rule.onNodeWithText("星降る町の配達人 2巻").assertExists() }.getOrNull() }
        // 5002 sold 340, 5101 210: the first "購入" belongs to 5002.
        rule.onAllNodesWithText("購入")[0].performClick()
        rule.waitForIdle()
        scenario.onActivity {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(it).nextStartedActivity
            assertEquals(VolumeDetailActivity::class.java.name, next.component!!.className)
            assertEquals(5002, next.getIntExtra("volumeId", 0))
        }
        // Index 1 is the second row's sample button, which is volume 5101 by the sales order
        // above. The viewer request must not be marked as a purchase.
        rule.onAllNodesWithText("試し読み")[1].performClick()
        rule.waitForIdle()
        scenario.onActivity {
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(it).nextStartedActivity.getParcelableExtra<MangaViewerRequest>("request")!!
            assertEquals(5101, request.chapterId)
            assertTrue(!request.isPurchase)
        }
        scenario.close()
    }

    /** Opens the Compose list of [tag], waits for [shown], taps [tapped]: answers the title id of the detail it opens. */
    private fun openComposeList(tag: StoreTag, shown: String, absent: String, tapped: String): Int {
        val scenario = ActivityScenario.launch<StoreListActivity>(StoreListActivity.createIntent(context, tag))
        await(shown) { rule.waitForIdle(); runCatching { rule.onNodeWithText(shown).assertExists() }.getOrNull() }
        // The absent text must not be shown, which proves the list left that title out.
        rule.onNodeWithText(absent).assertDoesNotExist()
        rule.onNodeWithText(tapped).performClick()
        rule.waitForIdle()
        // onActivity runs its block on the main thread before returning, so titleId is set by the
        // time it is returned.
        var titleId = 0
        scenario.onActivity {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(it).nextStartedActivity
            assertEquals(LegacyMangaTitleDetailActivity::class.java.name, next.component!!.className)
            titleId = next.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0)
        }
        scenario.close()
        return titleId
    }

    @Test
    fun theTimeSaleListShowsOnlyUnendedSalesAndATitleOpensItsDetail() {
        // store.json: 101's sale ends in 2100, 102's ended in 2023.
        assertEquals(101, openComposeList(StoreTag.TIME_SALE, "3巻 80コイン", "坂の上の料理店", "星降る町の配達人"))
    }

    @Test
    fun theFreeComicsListShowsTheFreeVolumesTitles() {
        // Only the free volume's title is listed, so title 101 is absent and tapping 102 opens its
        // detail.
        assertEquals(102, openComposeList(StoreTag.FREE_VOLUME, "1巻無料", "星降る町の配達人", "坂の上の料理店"))
    }

    @Test
    fun theUnpurchasedListIsNewestFirstAndDropsATitleOnceItsVolumesAreBought() {
        // 101's newest volume (5003) came out after 102's only one (5101).
        val before = open(StoreTag.UN_PURCHASED_UPDATED)
        await("both titles") { before.names().takeIf { it == listOf("星降る町の配達人", "坂の上の料理店") } }
        // Buys 102's only volume straight through the stub's catalog, without the app.
        server!!.catalog.purchase(PurchaseVolumeRequest.newBuilder().setVolumeId(5101).build())
        // A second activity is opened so the list is loaded again after the purchase.
        val after = open(StoreTag.UN_PURCHASED_UPDATED)
        await("102 dropped") { after.names().takeIf { it == listOf("星降る町の配達人") } }
        assertEquals(101, after.tap("星降る町の配達人").getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
    }

    @Test
    fun aTagWithoutTitlesSaysSoAndAnAuthorWithoutComicsToo() {
        // Tag 99 and title 201 are expected to yield no items. The empty state shows the message
        // but not the retry button.
        val byTag = open(StoreTag.PARK_LIMITED, tagId = 99)
        assertEquals("作品がありません", await("empty") { byTag.message() })
        val byAuthor = open(StoreTag.SAME_AUTHOR_TITLES, titleId = 201)
        assertEquals("作品がありません", await("empty") { byAuthor.message() })
        assertTrue(!byTag.findViewById<View>(R.id.store_list_retry).isShown)
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        // First no server at the address (the calls fail), then one; retry is tapped until a load gets through.
        val port = serveNothing()
        // Four tags that go through the failing load path are opened while nothing listens on the
        // port.
        val activities = listOf(open(StoreTag.MAGAZINE), open(StoreTag.UPDATED), open(StoreTag.PARK_LIMITED, tagId = 1), open(StoreTag.COMPONENT_TITLES, titleId = 401))
        for (a in activities) await("error") { a.message() }
        // Every screen must show retry and have no rows.
        assertTrue(activities.all { it.findViewById<View>(R.id.store_list_retry).isShown && it.names().isEmpty() })
        // The new server binds the same port, so the address already stored reaches it.
        serve(ParkStubServer(requestedPort = port))
        for (a in activities) {
            var tries = 0
            await("list after retry") {
                // Clicks retry on the first poll and then on every 40th, not on each poll. A
                // screen passes only when rows show and the message is gone.
                if (tries++ % 40 == 0) a.findViewById<View>(R.id.store_list_retry).takeIf { it.isShown }?.performClick()
                a.names().takeIf { it.isNotEmpty() && a.message() == null }
            }
        }
    }

    @Test
    fun theRankingListShowsOnceALoadOnReturningSucceedsAfterAFailedOne() {
        val port = serveNothing()
        val scenario = ActivityScenario.launch<StoreListActivity>(StoreListActivity.createIntent(context, StoreTag.RANKING))
        // The Compose ranking's error offers a button labelled with R.string.retry, and that label
        // is what the wait looks for.
        val retry = context.getString(R.string.retry)
        await("error") { rule.waitForIdle(); runCatching { rule.onNodeWithText(retry).assertExists() }.getOrNull() }
        serve(ParkStubServer(requestedPort = port))
        // Each return to the screen loads it again, no retry tapped; the channel may still be backing off.
        var tries = 0
        await("ranking") {
            // Moving to CREATED and back to RESUMED stops and resumes the activity. This is done
            // on the first poll and every 40th after it.
            if (tries++ % 40 == 0) scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            rule.waitForIdle()
            runCatching { rule.onNodeWithText("星降る町の配達人 2巻").assertExists() }.getOrNull()
        }
        scenario.close()
    }
}
