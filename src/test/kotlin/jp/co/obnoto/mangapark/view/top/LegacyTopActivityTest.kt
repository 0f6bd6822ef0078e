/*
 * Opens the top shell with its tabbed pages and drawer, against a stub server started fresh before
 * each test. open builds the activity through a controller, kept in a field so
 * deepLinksOpenTheirTabOrScreen can send it new intents. open then waits until the pager has its
 * adapter, which marks the pages as ready. Tests select drawer items, deep links and banner
 * events, then check the pager's current page or the activity started, read through nextStarted.
 * Waiting goes through awaitUntil, which idles the main looper and sleeps so the io threads can
 * answer.
 */
package jp.co.obnoto.mangapark.view.top

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.di.AppModule
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.stub.SettingsData
import jp.co.obnoto.mangapark.ui.ranking.RankingActivity
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.manga.favorite_history.LegacyFavoriteHistoryActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import jp.co.obnoto.mangapark.view.search.top.LegacySearchTopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The top shell as the app opens it, against the stub server on loopback. */
@RunWith(RobolectricTestRunner::class)
class LegacyTopActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ParkStubServer
    /**
     * Set by open. Because it is lateinit, reading it before open throws.
     */
    private lateinit var controller: ActivityController<LegacyTopActivity>

    @Before
    fun setUp() {
        server = ParkStubServer().start()
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() {
        server.close()
    }

    /** Idles the main looper (and lets the io threads answer) until [done] holds. */
    private fun awaitUntil(what: String, done: () -> Boolean) {
        // Each round advances the looper clock 20 ms, running due tasks, then sleeps 25 ms. 400
        // rounds give the 10 s in the message, and what names the step that timed out.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("$what did not happen within 10 s")
    }

    /**
     * uri is handed to createIntent, so a test can open the shell as a deep link does. A null uri
     * opens it plainly.
     */
    private fun open(uri: Uri? = null): LegacyTopActivity {
        controller = Robolectric.buildActivity(LegacyTopActivity::class.java, LegacyTopActivity.createIntent(context, uri)).setup()
        val activity = controller.get()
        awaitUntil("the pages") { activity.findViewById<ViewPager>(R.id.view_pager).adapter != null }
        return activity
    }

    private fun LegacyTopActivity.pager() = findViewById<ViewPager>(R.id.view_pager)
    /**
     * Takes the started intent off the shadow's queue, so each call returns the next start or
     * null. The tests read one intent per action, in order.
     */
    private fun LegacyTopActivity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun opensOnMangaTopWithItsSevenTabs() {
        val activity = open()

        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        // The tab labels are the string array in resource order. The shell opens on the page at
        // index 3.
        assertEquals(context.resources.getStringArray(R.array.top_page_titles).toList(), titles)
        assertEquals(3, activity.pager().currentItem)
    }

    @Test
    fun drawerItemsSwitchTabsOrStartTheirScreens() {
        val activity = open()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu

        menu.performIdentifierAction(R.id.nav_store, 0)
        // The store item only switches the pager, to index 5. The other items start activities
        // instead.
        assertEquals(5, activity.pager().currentItem)

        menu.performIdentifierAction(R.id.nav_ranking, 0)
        assertEquals(RankingActivity::class.java.name, activity.nextStarted()!!.component!!.className)

        menu.performIdentifierAction(R.id.nav_favorite_and_history, 0)
        assertEquals(LegacyFavoriteHistoryActivity::class.java.name, activity.nextStarted()!!.component!!.className)

        activity.findViewById<SearchButton>(R.id.search_button).performClick()
        assertEquals(LegacySearchTopActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }

    @Test
    fun openingTheDrawerShowsTheBalanceAndTheCoinButtonOpensTheShop() {
        val activity = open()

        // Opens the drawer without animation. The balances are filled from the stub's answer, so
        // the paid one is polled and the free one is read once it has arrived.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        val paid = { activity.findViewById<TextView>(R.id.coin_current).text.toString() }
        awaitUntil("the balance") { paid() == "500" }
        assertEquals("30", activity.findViewById<TextView>(R.id.free_coin_current).text.toString())

        activity.findViewById<Button>(R.id.coin_button).performClick()
        assertEquals(BillingActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }

    @Test
    fun theDrawersInformationItemIsMarkedWhileTheOperatorsNoticesAreUnread() {
        // The device id is set before open, so the boot request carries DEVICE and the stub
        // answers for that device.
        context.getSharedPreferences(AppModule.PREFS, Context.MODE_PRIVATE).edit().putString(DeviceRepository.KEY_DEVICE_ID, DEVICE).commit()
        val marker = { a: LegacyTopActivity -> a.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_information).actionView }
        val unread = open()
        // The marker is the information item's action view. It is a TextView reading 未読 while
        // notices are unread, and a Space when none are.
        awaitUntil("the unread marker") { (marker(unread) as? TextView)?.text == "未読" }
        // Read, as the information list marks them: the next boot answer counts none.
        server.settings.device(DEVICE).read += SettingsData.load().information.map { it.id }
        // A second shell is built, so its boot request sees the read list that was just updated.
        val read = open()
        awaitUntil("no marker") { marker(read) is Space }
    }

    @Test
    fun theReadLogButtonListsWhatWasReadAndATitleOpensItsDetail() {
        // Recorded in the stub before open, so the read log has title 301 to list.
        server.viewer.markRead(301, 3001)
        val activity = open()

        activity.findViewById<CustomFloatingActionButton>(R.id.read_log_fab).performClick()
        awaitUntil("the read log") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.read_log_list)
        awaitUntil("the titles read") { (list.adapter?.itemCount ?: 0) > 0 }
        // The dialog's list is laid out in a fixed box so that its rows exist as children.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0) as TextView
        assertEquals("月灯りの書架", row.text.toString())

        row.performClick()
        val detail = activity.nextStarted()!!
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(301, detail.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
        // The row passes on the title's genre as well as its id, here NOVEL.
        assertEquals(TitleGenre.NOVEL, detail.getSerializableExtra(LegacyMangaTitleDetailActivity.EXTRA_GENRE))
    }

    @Test
    fun deepLinksOpenTheirTabOrScreen() {
        val activity = open(Uri.parse("mangapark://top/store"))
        assertEquals(5, activity.pager().currentItem)

        // newIntent delivers the link to the running activity, as onNewIntent does, so no second
        // shell is built.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mangapark://ranking")))
        assertEquals(RankingActivity::class.java.name, activity.nextStarted()!!.component!!.className)

        // A title link (a push's) opens the title's page, a chapter link the chapter in the viewer.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mangapark://title/101")))
        assertEquals(101, activity.nextStarted()!!.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mangapark://title/101/chapter/1001")))
        val viewer = activity.nextStarted()!!
        assertEquals(MangaViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer receives a parcelable MangaViewerRequest under the key request. Its chapterId
        // is the link's last segment.
        assertEquals(1001, viewer.getParcelableExtra<MangaViewerRequest>("request")!!.chapterId)
    }

    @Test
    fun bannerEventsRouteToTheirTarget() {
        val activity = open()

        // An update-day event switches the pager to a page, index 4 here, rather than starting a
        // screen.
        val updateDay = Event.create(EventType.UPDATE_DAY, TitleGenre.MANGA, 0).copy(updateDay = UpdateDay.WED)
        activity.onEventSelected(updateDay, activity)
        assertEquals(4, activity.pager().currentItem)

        val browser = Event.create(EventType.BROWSER, TitleGenre.MANGA, 0).copy(url = "https://example.com/campaign")
        // A browser event starts an ACTION_VIEW intent that carries the event's url as its data.
        activity.onEventSelected(browser, activity)
        val started = activity.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/campaign", started.dataString)
    }

    companion object {
        const val DEVICE = "device-top"
    }
}
