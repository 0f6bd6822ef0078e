/*
 * Launches LabTitleListActivity for each ListType and id against a stub server whose address is
 * stored when the field is initialised. `names` waits for the adapter, lays the list out tall and
 * reads the name from every row after the spacer. The tests check order, labels, action bar
 * titles, empty states, the API error dialog and opening a title. `await` gives up after about 20
 * s.
 */
package jp.co.obnoto.mangapark.view.lab.title_list

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.view.lab.title_list.LabTitleListActivity.ListType
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The lab title lists as the lab tab opens them, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class LabTitleListActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ParkStubServer().start().also {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, it.address).commit()
    }

    @After
    fun tearDown() = server.close()

    /**
     * id defaults to 0 for list types that take none, such as RANKING and FEEDBACK.
     */
    private fun launch(type: ListType, id: Int = 0) = Robolectric.buildActivity(
        LabTitleListActivity::class.java, LabTitleListActivity.createIntent(context, type, id)
    ).setup().get()

    private fun await(condition: () -> Boolean) {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("not within 20 s")
    }

    /** The rows' names, laid out; the first row is the spacer. */
    private fun LabTitleListActivity.names(): List<String> {
        val list = findViewById<RecyclerView>(R.id.lab_list_recycler_view)
        // The adapter is only set once the list has loaded, so it serves as the loaded signal.
        await { list.adapter != null }
        list.measure(0, 0)
        // Height 4000 is enough for every row of these short lists to be created. The loop starts
        // at 1 to skip the spacer at child 0.
        list.layout(0, 0, 1080, 4000)
        return (1 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.lab_title_name).text.toString() }
    }

    @Test
    fun rankingOrdersByScoreAndATitleOpensLabTitleDetail() {
        val activity = launch(ListType.RANKING)
        // Ranking order by score: the highest score comes first.
        assertEquals(listOf("星を数える人", "ラボの片隅で", "朝の実験"), activity.names())
        val list = activity.findViewById<RecyclerView>(R.id.lab_list_recycler_view)
        // Child 1 is the first title row, labelled with its rank.
        assertEquals("1位", list.getChildAt(1).findViewById<TextView>(R.id.lab_title_label).text.toString())
        // Child 2 is the second ranked title, which the next assertion expects to be title 201.
        list.getChildAt(2).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LegacyMangaTitleDetailActivity::class.java.name, next.component!!.className)
        // Compares the extras' text with those of the detail's own createIntent for 201 and LAB,
        // so the test does not depend on extra keys.
        assertEquals(LegacyMangaTitleDetailActivity.createIntent(context, 201, jp.co.obnoto.mangapark.data.model.TitleGenre.LAB).extras.toString(), next.extras.toString())
    }

    @Test
    fun categoryContestAndPickupListTheirTitles() {
        val category = launch(ListType.CATEGORY, 1)
        assertEquals(listOf("ラボの片隅で", "朝の実験"), category.names())
        // The action bar title comes from the category in the response.
        assertEquals("日常", category.supportActionBar!!.title)
        val contest = launch(ListType.CONTEST, 10)
        assertEquals(listOf("ラボの片隅で", "星を数える人"), contest.names())
        assertEquals("第1回ラボ新人賞", contest.supportActionBar!!.title)
        assertEquals(listOf("ラボの片隅で"), launch(ListType.FEEDBACK).names())
    }

    @Test
    fun emptyContestShowsTheEmptyViewAndEmptyCategoryCloses() {
        val contest = launch(ListType.CONTEST, 11)
        // Contest 11 has no titles: the empty view shows, and the contest name is still set as the
        // title.
        await { contest.findViewById<View>(R.id.lab_list_empty).visibility == View.VISIBLE }
        assertEquals("第2回ラボ新人賞", contest.supportActionBar!!.title)
        val category = launch(ListType.CATEGORY, 99)
        // An empty category finishes the activity instead of showing the empty view.
        await { category.isFinishing }
    }

    @Test
    fun unknownContestShowsTheApiError() {
        // Contest 42 does not exist, so the API error appears as a showing AlertDialog.
        launch(ListType.CONTEST, 42)
        await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    }
}
