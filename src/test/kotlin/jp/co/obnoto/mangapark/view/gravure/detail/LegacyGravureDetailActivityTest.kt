/*
 * Opens the gravure detail through its own createIntent for a chapter id, against a stub server.
 * The server's address is stored when the field is initialised, which is before the activity is
 * built. `await` pumps the main looper until a condition holds. One test reads the shown chapter,
 * lays out the list, toggles play and taps another chapter; the other checks the error path for an
 * unknown chapter.
 */
package jp.co.obnoto.mangapark.view.gravure.detail

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.stub.ParkStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Gravure detail as the gravure tab opens it: its intent -> presenter -> the stub server. */
@RunWith(RobolectricTestRunner::class)
class LegacyGravureDetailActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test method, so every test gets its own server and
     * stored address.
     */
    private val server = ParkStubServer().start().also {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, it.address).commit()
    }

    @After
    fun tearDown() {
        server.close()
    }

    private fun launch(chapterId: Int) =
        Robolectric.buildActivity(
            LegacyGravureDetailActivity::class.java,
            LegacyGravureDetailActivity.createIntent(context, chapterId)
        ).setup().get()

    /**
     * Up to 1200 rounds of idle, check and a 25 ms sleep, about 30 s. The sleep gives background
     * threads time, because idle only runs main-looper work. On timeout the latest AlertDialog's
     * message is appended, so a server error shows up in the failure.
     */
    private fun await(condition: () -> Boolean) {
        repeat(1200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("not within 30 s; dialog: " + (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text)
    }

    private fun LegacyGravureDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheChapterItsOtherPagesAndOpensOneOnTap() {
        val activity = launch(701)
        // The main layout turning visible is the sign that chapter 701 has loaded.
        await { activity.findViewById<View>(R.id.main_linear_layout).visibility == View.VISIBLE }
        // No coins came with the call: no coin dialog.
        assertEquals(null, ShadowDialog.getLatestDialog())
        // Title, model name, sizes and date as the stub serves them for chapter 701.
        assertEquals("南の島で", activity.text(R.id.title_text_view))
        assertEquals("星野 あかり", activity.text(R.id.name_text_view))
        assertEquals("B82 W58 H84", activity.text(R.id.three_size_text_view))
        assertEquals("2023.11.15", activity.text(R.id.date_text_view))

        val list = activity.findViewById<RecyclerView>(R.id.list_recycler_view)
        // measure(0, 0) passes UNSPECIFIED specs. Laying out at screen size makes the RecyclerView
        // create its rows; without this, getChildAt(0) would be null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals(2, list.adapter!!.itemCount)
        val first = list.getChildAt(0)
        assertEquals("雪の日", first.findViewById<TextView>(R.id.gravure_chapter_title).text.toString())

        // Tapping play swaps it for the pause button.
        activity.findViewById<View>(R.id.play_image_view).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pause_image_view).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.play_image_view).visibility)

        // Tapping the first row starts the detail for chapter 702 through the "chapterId" extra
        // and finishes this activity.
        first.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(702, next.getIntExtra("chapterId", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownChapterShowsTheErrorAndCloseLeaves() {
        // Chapter 799 is not in the stub data.
        val activity = launch(799)
        await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The content stays hidden while the error dialog is shown.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.main_linear_layout).visibility)
        // The negative (close) button; idle runs its effect before finishing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
