/*
 * Checks the shell's manga top against a local stub server. Each test writes the stub server's
 * address (or a closed port's) into the API client's preferences, builds the activity, then polls
 * the main looper until the list shows the expected text. Nested lists bind items only after
 * measure and layout, so each check lays out every list again before searching the views. After a
 * click, the looper is idled and the started intent is read from the activity's shadow. Teardown
 * closes whatever server the test started.
 */
package jp.co.obnoto.mangapark.view.manga.top

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.SearchCategory
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.di.AppModule
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.ui.challenge.list.ChallengeListDialog
import jp.co.obnoto.mangapark.ui.ranking.RankingActivity
import jp.co.obnoto.mangapark.ui.top.manga.MangaTopViewModel
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerActivity
import jp.co.obnoto.mangapark.view.search.top.LegacySearchTopActivity
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

/** The shell's landing page, manga top, with the sections of the stub server's boot answer. */
@RunWith(RobolectricTestRunner::class)
class LegacyMangaTopFragmentTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Nullable because each test starts its own server, and the failed-load test starts one only
     * after the error has shown.
     */
    private var server: ParkStubServer? = null

    @After
    fun tearDown() {
        // The safe call skips closing when a test failed before any server was started.
        server?.close()
    }

    private fun useAddress(address: String) {
        // commit writes synchronously, so the address is in place before the activity is built on
        // the next line of each test.
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, address).commit()
    }

    /**
     * Runs at most 400 rounds and fails with the message once they run out. On rounds 39, 79, …
     * 399, that is ten times in all, the optional step runs as well.
     */
    private fun awaitUntil(what: String, step: () -> Unit = {}, done: () -> Boolean) {
        repeat(400) {
            // Runs the main-looper work that falls due within the next 20 ms of the paused clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            if (it % 40 == 39) step()
            // A real-time sleep, since the stub server answers on other threads that idling the
            // looper does not wait for. Four hundred sleeps of 25 ms make the 10 s in the message.
            Thread.sleep(25)
        }
        throw AssertionError("$what did not happen within 10 s")
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals text, or null
     * when none does.
     */
    private fun View.findText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /** Lays out every list under [root] again so that nested lists bind their items. */
    private fun layOut(root: View) {
        // Width exactly 1080 and height at most 20000, so the list lays out as many items as fit
        // and binds them. The layout then uses the measured height.
        if (root is RecyclerView) root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST)
        ).also { root.layout(0, 0, 1080, root.measuredHeight) }
        // Recursion runs after the root's own layout, so children that layout just created are
        // visited too.
        if (root is ViewGroup) (0 until root.childCount).forEach { layOut(root.getChildAt(it)) }
    }

    private fun open(): LegacyTopActivity =
        Robolectric.buildActivity(LegacyTopActivity::class.java, LegacyTopActivity.createIntent(context)).setup().get()

    private fun LegacyTopActivity.mangaTop(): View? = findViewById(R.id.manga_top_list)

    /** Opens the shell on a started stub server, once the manga top shows [text]. */
    private fun openShowing(text: String): LegacyTopActivity {
        server = ParkStubServer().start().also { useAddress(it.address) }
        return open().also { activity ->
            awaitUntil(text) {
                // Lays out again before every check, because items bound since the last round
                // exist only after layout.
                activity.mangaTop()?.let { layOut(it) }
                activity.mangaTop()?.findText(text) != null
            }
        }
    }

    @Test
    fun opensOnMangaTopWithTheStubsSectionsAndATitleTapOpensItsDetail() {
        val activity = openShowing("坂の上の料理店")
        assertTrue(activity.mangaTop()!!.findText("今日の更新") != null)

        // The click goes to the text's parent, the view the test treats as the tappable row.
        activity.mangaTop()!!.findText("坂の上の料理店")!!.let { (it.parent as View).performClick() }
        // Idles so that any work the click posted runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, started.component!!.className)
        assertEquals(102, started.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
    }

    @Test
    fun theStoreSectionsChapterOpensTheViewerAndTheMenuTabsTheRankingSearchAndChallenges() {
        // Matched whole by findText, so the two spaces must stay exactly as they are.
        val chapter = "星降る町の配達人  第1話"
        val activity = openShowing(chapter)
        // Clicks, idles and returns the class of the next started activity. Each call takes one
        // intent from the shadow's queue, so the calls must follow the clicks in order.
        val opened = { click: View ->
            click.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity.component!!.className
        }
        assertEquals(MangaViewerActivity::class.java.name, opened(activity.mangaTop()!!.findText(chapter)!!.parent as View))
        // The tabs are shown to a signed-in reader only; this one has not signed in, so they are bound hidden.
        assertEquals(RankingActivity::class.java.name, opened(activity.mangaTop()!!.findViewById(R.id.menu_tab_ranking)))
        assertEquals(LegacySearchTopActivity::class.java.name, opened(activity.mangaTop()!!.findViewById(R.id.menu_tab_search)))
        // The challenge tab opens a dialog fragment rather than an activity, so it is looked up by
        // its tag.
        activity.mangaTop()!!.findViewById<View>(R.id.menu_tab_challenge).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("ChallengeListDialogFragment") is ChallengeListDialog)
    }

    @Test
    fun aRankingOfComicsOpensOnTheComicRanking() {
        val activity = openShowing("今日の更新")
        // Scoping the provider to the fragment gives the same ViewModel instance that fragment
        // uses.
        val page = activity.supportFragmentManager.fragments.first { it is LegacyMangaTopFragment }
        ViewModelProvider(page)[MangaTopViewModel::class.java].openRankingItem(TitleGenre.COMIC)
        shadowOf(Looper.getMainLooper()).idle()
        // Builds the started ranking screen from its intent, so its opening page can be checked.
        val ranking = Robolectric.buildActivity(RankingActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The expected page is ZENKAN's index in rankingTargets, so a COMIC ranking must open on
        // that category.
        assertEquals(SearchCategory.rankingTargets().indexOf(SearchCategory.ZENKAN), ranking.findViewById<ViewPager>(R.id.ranking_pager).currentItem)
    }

    @Test
    fun aTitleEventOpensItsTitle() {
        server = ParkStubServer().start().also { useAddress(it.address) }
        val activity = open()

        // The intent is read without idling the looper, so the start must happen within this call.
        activity.onEventSelected(Event.create(EventType.TITLE, TitleGenre.MANGA, 101), activity)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, started.component!!.className)
        assertEquals(101, started.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
    }

    @Test
    fun theMenuTabsFollowTheReadersSignIn() {
        server = ParkStubServer().start().also { useAddress(it.address) }
        // The same DEVICE id keys the server's device settings below.
        context.getSharedPreferences(AppModule.PREFS, Context.MODE_PRIVATE).edit().putString(DeviceRepository.KEY_DEVICE_ID, DEVICE).commit()
        val activity = open()
        // Returns the menu tabs' row, or null until the list has bound it.
        val row = { activity.mangaTop()?.let { layOut(it); it.findViewById<View>(R.id.menu_tab_ranking)?.parent as View? } }
        awaitUntil("the menu row bound hidden") { row()?.visibility == View.GONE }
        // Signed in (as the settings screen does), the next boot answer shows the row.
        server!!.settings.device(DEVICE).email = "reader@example.com"
        // Retry requests the boot answer again, which now carries the email.
        activity.findViewById<View>(R.id.manga_top_retry).performClick()
        awaitUntil("the menu row shown") { row()?.visibility == View.VISIBLE }
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        // Takes a free port and closes it at once, so requests to it fail until a server is
        // started on it.
        val port = ServerSocket(0).use { it.localPort }
        useAddress("127.0.0.1:$port")
        val activity = open()
        val error = { activity.findViewById<View>(R.id.manga_top_error) }
        awaitUntil("the error") { error()?.visibility == View.VISIBLE }

        // Same port, so the saved address reaches the new server without rewriting preferences.
        server = ParkStubServer(port).start()
        // Retry is pressed every 40 rounds, so a load that fails again is followed by another one.
        awaitUntil("the sections after retry", step = { activity.findViewById<View>(R.id.manga_top_retry).performClick() }) {
            error().visibility == View.GONE && activity.mangaTop()!!.let { layOut(it); it.findText("今日の更新") != null }
        }
    }

    companion object {
        /**
         * Shared by the preferences and the stub server's settings, so both refer to one device.
         */
        const val DEVICE = "device-manga-top"
    }
}
