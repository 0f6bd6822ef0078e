package jp.co.obnoto.mangapark.view.store.top

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.ui.manga.volume.detail.VolumeDetailActivity
import jp.co.obnoto.mangapark.ui.manga.volume.list.VolumeListActivity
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

/** The store tab of the top shell (page 5), against the stub server on loopback; a tall screen shows its first rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class StoreFragmentHolderTest {
    private val context = RuntimeEnvironment.getApplication()
    private var server: ParkStubServer? = null

    @After
    fun tearDown() {
        server?.close()
    }

    private fun useAddress(address: String) {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, address).commit()
    }

    private fun awaitUntil(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("$what did not happen within 10 s")
    }

    /** The shell with the store tab shown. */
    private fun openStore(): Pair<LegacyTopActivity, StoreFragmentHolder> {
        val activity = Robolectric.buildActivity(LegacyTopActivity::class.java, LegacyTopActivity.createIntent(context)).setup().get()
        awaitUntil("the pages") { activity.findViewById<ViewPager>(R.id.view_pager).adapter != null }
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 5
        var page: StoreFragmentHolder? = null
        awaitUntil("the store page") {
            page = activity.supportFragmentManager.fragments.filterIsInstance<StoreFragmentHolder>().firstOrNull { it.view != null }
            page != null
        }
        return activity to page!!
    }

    private fun View.descendants(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).descendants() } } ?: emptySequence())

    private fun StoreFragmentHolder.texts(): List<String> = requireView().descendants()
        .filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }.toList()

    /** Taps the first cell whose caption starts with [text]. */
    private fun StoreFragmentHolder.tap(text: String) {
        val caption = requireView().descendants().filterIsInstance<TextView>().first { it.isShown && it.text.startsWith(text) }
        generateSequence(caption as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun storeShowsTheStubsRowsAndATapOpensWhatItNames() {
        server = ParkStubServer().start().also { useAddress(it.address) }
        val (activity, page) = openStore()
        // New volumes newest first; free comics with what is free.
        awaitUntil("the store rows") { page.texts().containsAll(listOf("新刊", "星降る町の配達人 3巻", "無料で読めるコミック")) }

        page.tap("星降る町の配達人 3巻")
        val volume = shadowOf(activity).nextStartedActivity
        assertEquals(VolumeDetailActivity::class.java.name, volume.component!!.className)
        assertEquals(5003, volume.getIntExtra("volumeId", -1))

        page.tap("坂の上の料理店\n1巻無料")
        val title = shadowOf(activity).nextStartedActivity
        assertEquals(VolumeListActivity::class.java.name, title.component!!.className)
        assertEquals(102, title.getIntExtra("titleId", -1))
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        // No server answers yet: the first load fails.
        val port = ParkStubServer().start().let { free -> free.port.also { free.close() } }
        useAddress("127.0.0.1:$port")
        val (_, page) = openStore()
        val error = page.requireView().findViewById<View>(R.id.tab_error)
        awaitUntil("the error") { error.isShown }

        // The channel reconnects after its back-off: retry until the store is back.
        server = ParkStubServer(port).start()
        awaitUntil("the reload") {
            if (error.isShown) page.requireView().findViewById<View>(R.id.tab_retry).performClick()
            "新刊" in page.texts() && !error.isShown
        }
    }
}
