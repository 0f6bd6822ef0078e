/*
 * Builds LegacyTopActivity against the stub and waits for its pager. It then tells TopHostDelegate
 * that Wednesday is the update day and opens the series tab. It checks that the outer pager
 * reached the series page, that the day pager sits on Wednesday, and that the page lists only that
 * day's titles. `awaitUntil` polls for about 10 s, and `texts` flattens a view tree's TextView
 * texts.
 */
package jp.co.obnoto.mangapark.view.manga.series

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.ui.top.TopDelegateAction
import jp.co.obnoto.mangapark.ui.top.TopHostDelegate
import jp.co.obnoto.mangapark.ui.top.TopTab
import jp.co.obnoto.mangapark.view.top.LegacyTopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The shell's series page, opened on a weekday as a page's update-day event asks. */
@RunWith(RobolectricTestRunner::class)
class MangaSeriesFragmentHolderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ParkStubServer().start()

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * Each round advances the main looper clock 20 ms and sleeps 25 ms for background work; 400
     * rounds is about 10 s.
     */
    private fun awaitUntil(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("$what did not happen within 10 s")
    }

    /**
     * Depth-first in child order, so the list follows the on-screen order of the texts.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun anUpdateDayOpensTheSeriesPageOnThatDaysTitles() {
        // Stored before the activity is built, so its requests go to this test's server.
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
        val activity = Robolectric.buildActivity(LegacyTopActivity::class.java, LegacyTopActivity.createIntent(context)).setup().get()
        awaitUntil("the pages") { activity.findViewById<ViewPager>(R.id.view_pager).adapter != null }

        // Records the day first, then opens the series tab, as a page's update-day event does.
        TopHostDelegate.of(activity).run {
            onUpdateDay(UpdateDay.WED)
            dispatch(TopDelegateAction.OpenTopTab(TopTab.SERIES_MANGA))
        }
        // Page 4 of the outer pager is the series tab in this setup.
        awaitUntil("the series page") { activity.findViewById<ViewPager>(R.id.view_pager).currentItem == 4 }
        val days = activity.findViewById<ViewPager>(R.id.series_pager)
        // The day pager's page index equals UpdateDay.id.
        assertEquals(UpdateDay.WED.id, days.currentItem)

        // Re-evaluated on every call; instantiateItem at the current position yields that page's
        // fragment and its view.
        val page = { (days.adapter!!.instantiateItem(days, days.currentItem) as MangaSeriesPageFragment).requireView() }
        awaitUntil("Wednesday's titles") { page().texts().contains("ラボの片隅で") }
        // Only series_list is read, and order matters.
        assertEquals(listOf("坂の上の料理店", "ラボの片隅で"), page().findViewById<ViewGroup>(R.id.series_list).texts())
        // A title from another day appears nowhere on Wednesday's page.
        assertNull(page().texts().firstOrNull { it == "星降る町の配達人" })
    }
}
