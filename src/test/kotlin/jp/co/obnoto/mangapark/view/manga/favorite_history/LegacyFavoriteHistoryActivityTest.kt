/*
 * Seeds the stub server through the app's repositories or a blocking gRPC stub on a separate
 * ApiClient. It then opens the bookshelf on a tab index (0 bookmarks, 1 history, 2 purchased) and
 * reads the page with the search tests' helpers. Tabs 0 and 1 are checked through deleting their
 * row; tab 2 through opening the purchased list. tearDown shuts the client down before closing the
 * server.
 */
package jp.co.obnoto.mangapark.view.manga.favorite_history

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.proto.volume.PurchaseVolumeRequest
import app.api.proto.volume.VolumeServiceGrpc
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.domain.repository.BookmarkRepository
import jp.co.obnoto.mangapark.domain.repository.ViewerRepository
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.view.search.pageTexts
import jp.co.obnoto.mangapark.view.manga.purchased.volume_issue_list.PurchasedVolumeIssueListActivity
import jp.co.obnoto.mangapark.view.search.pageView
import jp.co.obnoto.mangapark.view.search.shownTexts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The bookshelf against the stub server: bookmarks, reading history and purchased titles. */
@RunWith(RobolectricTestRunner::class)
class LegacyFavoriteHistoryActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ParkStubServer().start()
    /**
     * A client of the test's own, used only to seed data on the same stub the activity talks to.
     */
    private val apiClient = ApiClient(server.address)

    @Before
    fun setUp() {
        // Lets the activity's own client reach the same stub server.
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() {
        apiClient.shutdown()
        server.close()
    }

    private fun open(tab: Int) = Robolectric.buildActivity(
        LegacyFavoriteHistoryActivity::class.java, LegacyFavoriteHistoryActivity.createIntent(context, tab)
    ).setup().get()

    @Test
    fun bookmarkedTitleAppearsAndDeletingRemovesIt() {
        // blockingGet makes the bookmark exist before the activity loads.
        BookmarkRepository(apiClient).add(101).blockingGet()
        val activity = open(0)
        // A row shows the title, the author and a delete label.
        assertEquals(listOf("星降る町の配達人", "青木ミナト", "削除"), activity.pageTexts(0) { it.isNotEmpty() })

        activity.pageView(0)!!.findViewById<View>(R.id.search_title_delete).performClick()
        assertEquals(listOf(context.getString(R.string.search_empty)), activity.pageTexts(0) { "星降る町の配達人" !in it })
        // The delete reached the server, not just the screen.
        assertFalse(server.viewer.isBookmarked(101))
    }

    @Test
    fun readChapterAppearsInHistoryUntilHidden() {
        // Closing chapter 1001 through the viewer repository is what puts its title into the
        // reading history.
        ViewerRepository(apiClient).close(1001, true).blockingGet()
        val activity = open(1)
        assertEquals(listOf("星降る町の配達人", "青木ミナト", "削除"), activity.pageTexts(1) { it.isNotEmpty() })

        activity.pageView(1)!!.findViewById<View>(R.id.search_title_delete).performClick()
        assertEquals(listOf(context.getString(R.string.search_empty)), activity.pageTexts(1) { "星降る町の配達人" !in it })
    }

    @Test
    fun purchasedVolumesTitleAppearsAndOpensItsPurchasedList() {
        // Buys volume 5001 directly over gRPC before the shelf is opened.
        VolumeServiceGrpc.newBlockingStub(apiClient.channel)
            .purchaseVolume(PurchaseVolumeRequest.newBuilder().setVolumeId(5001).build())
        val activity = open(2)
        // Purchased rows carry no delete label.
        assertEquals(listOf("星降る町の配達人", "青木ミナト"), activity.pageTexts(2) { it.isNotEmpty() })

        var row: View = activity.pageView(2)!!.findViewWithText("星降る町の配達人")
        // The click listener sits on a row container, so this climbs from the text view to the
        // nearest ancestor that has one.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PurchasedVolumeIssueListActivity::class.java.name, started.component!!.className)
        // The purchased list is told the title name through the "titleName" extra.
        assertEquals("星降る町の配達人", started.getStringExtra("titleName"))
    }

    /**
     * Depth-first search that follows only the first child whose shown texts include the text,
     * until it reaches the matching TextView.
     */
    private fun View.findViewWithText(text: String): View =
        if (this is TextView && this.text.toString() == text) this
        else (this as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) }.first { shownTexts(it).contains(text) }.findViewWithText(text) }
}
