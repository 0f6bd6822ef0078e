/*
 * Opens the top shell activity, switches its ViewPager to a tab, and checks that the tab's page
 * loads content from the stub server and that tapping an item starts the right screen with the
 * right id. awaitUntil drives every wait: it advances the main looper's clock and sleeps so io
 * threads can answer. page() selects a tab and waits for a fragment of the requested type that has
 * a view; texts() and tap() walk that fragment's view tree. Each test starts its own server,
 * except the failure test, which first points the app at a port where nothing listens.
 */
package jp.co.obnoto.mangapark.ui.top

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.InitialChar
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListActivity
import jp.co.obnoto.mangapark.ui.store.list.StoreListActivity
import jp.co.obnoto.mangapark.data.model.view.store.StoreTag
import jp.co.obnoto.mangapark.view.gravure.detail.LegacyGravureDetailActivity
import jp.co.obnoto.mangapark.view.gravure.top.GravureTopFragmentHolder
import jp.co.obnoto.mangapark.view.lab.top.LabFragmentHolder
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import jp.co.obnoto.mangapark.view.manga.zenwa.ZenwaFragmentHolder
import jp.co.obnoto.mangapark.view.seiyu_radio.search_result.LegacySeiyuRadioSearchResultActivity
import jp.co.obnoto.mangapark.view.seiyu_radio.top.SeiyuRadioFragmentHolder
import jp.co.obnoto.mangapark.view.store.top.StoreFragmentHolder
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The gravure, seiyu radio, zenwa, store and lab tabs of the top shell, against the stub server on loopback. */
@RunWith(RobolectricTestRunner::class)
class TabPagesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Stays null in the failure test until a server starts on the reserved port. tearDown closes
     * it only if it is set.
     */
    private var server: ParkStubServer? = null

    @After
    fun tearDown() {
        server?.close()
    }

    private fun useAddress(address: String) {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, address).commit()
    }

    /** Idles the main looper (and lets the io threads answer) until [done] holds. */
    private fun awaitUntil(what: String, done: () -> Boolean) {
        // 400 rounds, each a 20 ms looper advance and a 25 ms sleep. The 400 sleeps make up the 10
        // s named in the error.
        repeat(400) {
            // idleFor moves the looper clock forward by 20 ms, so tasks posted with a delay in
            // that window run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("$what did not happen within 10 s")
    }

    private fun openShell(): LegacyTopActivity {
        val activity = Robolectric.buildActivity(LegacyTopActivity::class.java, LegacyTopActivity.createIntent(context)).setup().get()
        // Tabs can only be selected once the pager has an adapter.
        awaitUntil("the pages") { activity.findViewById<ViewPager>(R.id.view_pager).adapter != null }
        return activity
    }

    /** Shows tab [index] and returns its page once it holds a view. */
    private inline fun <reified T : Fragment> LegacyTopActivity.page(index: Int): T {
        // The indexes used in this class are 0 gravure, 1 radio, 2 zenwa, 5 store and 6 lab.
        findViewById<ViewPager>(R.id.view_pager).currentItem = index
        var page: T? = null
        // Filters by type because the fragment manager holds every page created so far. A page
        // counts only once its view exists.
        awaitUntil("page $index") { page = supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.view != null }; page != null }
        return page!!
    }

    /**
     * Pre-order: the view itself, then each child's subtree in order.
     */
    private fun View.descendants(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).descendants() } } ?: emptySequence())

    private fun Fragment.texts(): List<String> = requireView().descendants()
        .filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }.toList()

    /** Taps the cell whose caption reads [text]. */
    private fun Fragment.tap(text: String) {
        // Hidden TextViews are skipped, and first throws if no shown caption matches.
        val caption = requireView().descendants().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
        // Climbs from the caption through its parents to the nearest view with a click listener,
        // because the listener may be on an enclosing cell rather than on the text.
        generateSequence(caption as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun LegacyTopActivity.started(): Intent = shadowOf(this).nextStartedActivity

    /**
     * Keeps the server for tearDown and stores its address before the shell is built.
     */
    private fun startServer() = ParkStubServer().start().also { server = it; useAddress(it.address) }

    @Test
    fun gravureShowsNewestFirstAndATitleOpensItsDetail() {
        startServer()
        val activity = openShell()
        val page = activity.page<GravureTopFragmentHolder>(0)
        awaitUntil("the gravure items") { page.texts().containsAll(listOf("雪の日", "南の島で")) }

        page.tap("雪の日")
        val intent = activity.started()
        assertEquals(LegacyGravureDetailActivity::class.java.name, intent.component!!.className)
        // -1 as the default makes a missing chapterId extra fail the assert.
        assertEquals(702, intent.getIntExtra("chapterId", -1))
    }

    @Test
    fun labShowsThePickupAndATitleOpensItsDetail() {
        startServer()
        val activity = openShell()
        val page = activity.page<LabFragmentHolder>(6)
        awaitUntil("the lab index") { page.texts().containsAll(listOf("ピックアップ", "ラボの片隅で")) }

        page.tap("ラボの片隅で")
        val intent = activity.started()
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, intent.component!!.className)
        assertEquals(201, intent.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, -1))
        // Lab titles pass their genre along with the title id.
        assertEquals(TitleGenre.LAB, intent.getSerializableExtra(LegacyMangaTitleDetailActivity.EXTRA_GENRE))
    }

    @Test
    fun radioShowsItsIndexAndAnInitialOpensTheVoiceActorSearch() {
        startServer()
        val activity = openShell()
        val page = activity.page<SeiyuRadioFragmentHolder>(1)
        awaitUntil("the radio index") { "最新更新" in page.texts() }

        // Calls the page's view model directly instead of tapping an initial in the view.
        page.viewModel.onSeiyuInitialClick(InitialChar.KA)
        shadowOf(Looper.getMainLooper()).idle()
        val intent = activity.started()
        assertEquals(LegacySeiyuRadioSearchResultActivity::class.java.name, intent.component!!.className)
        // The initial reaches the search screen as its enum name.
        assertEquals("KA", intent.getStringExtra("InitialCharString"))
    }

    @Test
    fun zenwaShowsRenewedTitlesAndAPickedTitleOpensItsDetail() {
        startServer()
        val activity = openShell()
        val page = activity.page<ZenwaFragmentHolder>(2)
        awaitUntil("the zenwa titles") { "坂の上の料理店（1話まで無料）" in page.texts() }

        page.tap("坂の上の料理店（1話まで無料）")
        val intent = activity.started()
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, intent.component!!.className)
        assertEquals(102, intent.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, -1))
    }

    /** The store loads when its tab is first shown; a tall screen shows its first rows. */
    @Test
    @Config(qualifiers = "h1600dp")
    fun storeShowsItsRowsAndAVolumeATitleOrARowOpensWhatItNames() {
        startServer()
        val activity = openShell()
        val page = activity.page<StoreFragmentHolder>(5)
        awaitUntil("the store rows") { page.texts().containsAll(listOf("新刊", "星降る町の配達人 3巻", "無料で読めるコミック")) }

        page.tap("星降る町の配達人 3巻")
        val volume = activity.started()
        assertEquals(VolumeDetailActivity::class.java.name, volume.component!!.className)
        assertEquals(5003, volume.getIntExtra("volumeId", -1))

        // The title cell's caption is a single TextView whose lines are separated by newlines.
        page.tap("坂の上の料理店\n1巻無料\n青木ミナト")
        val title = activity.started()
        assertEquals(VolumeListActivity::class.java.name, title.component!!.className)
        assertEquals(102, title.getIntExtra("titleId", -1))

        // The first matching link opens the list for the UPDATED tag.
        page.tap("もっと見る")
        val list = activity.started()
        assertEquals(StoreListActivity::class.java.name, list.component!!.className)
        assertEquals(StoreTag.UPDATED, list.getSerializableExtra("storeTag"))
        // The time-sale, free and unpurchased-updated rows' effects open their lists.
        for (tag in listOf(StoreTag.TIME_SALE, StoreTag.FREE_VOLUME, StoreTag.UN_PURCHASED_UPDATED)) {
            page.viewModel.onStoreTagClicked(tag)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(tag, activity.started().getSerializableExtra("storeTag"))
        }
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        // No server answers yet: every tab's first load fails.
        val port = ParkStubServer().start().let { free -> free.port.also { free.close() } }
        useAddress("127.0.0.1:$port")
        val activity = openShell()
        // Shows each page in turn so that all five start their load, and each load fails.
        val pages = listOf(activity.page<GravureTopFragmentHolder>(0), activity.page<SeiyuRadioFragmentHolder>(1),
            activity.page<ZenwaFragmentHolder>(2), activity.page<LabFragmentHolder>(6), activity.page<StoreFragmentHolder>(5))
        val error = { page: Fragment -> page.requireView().findViewById<View>(R.id.tab_error) }
        pages.forEach { page -> awaitUntil("the error of $page") { error(page).isShown } }

        // The channel reconnects after its back-off: retry until the page's content is back.
        server = ParkStubServer(port).start()
        // Each content text is paired with the page at the same position.
        val contents = listOf("雪の日", "最新更新", "坂の上の料理店（1話まで無料）", "ピックアップ", "新刊")
        pages.zip(contents).forEach { (page, content) ->
            awaitUntil("the reload of $page") {
                // Clicks retry on every poll while the error shows. The wait ends only when the
                // content is shown and the error is hidden.
                if (error(page).isShown) page.requireView().findViewById<View>(R.id.tab_retry).performClick()
                content in page.texts() && !error(page).isShown
            }
        }
    }
}
