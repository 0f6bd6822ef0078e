/*
 * Plants a Timber tree that records every message, then shows ReadEndDialog for a ViewerClosePopup
 * in a real AppCompatActivity. It drains the main looper and then searches the recorded lines for
 * the screen report.
 */
package jp.co.obnoto.mangapark.view.common

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.ViewerClosePopup
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import popup.ViewerPopup
import timber.log.Timber

/** The read-end popup's content (RecommendTitlePopupViewModel): it reports the popup's screen with its title. */
@RunWith(RobolectricTestRunner::class)
class ReadEndDialogTest {
    /**
     * Collects message text only, whatever the priority or tag, in the order logged.
     */
    private val logged = mutableListOf<String>()
    private val tree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            logged += message
        }
    }

    /**
     * Removes the recording tree after each test so later tests do not keep logging into this
     * list.
     */
    @After
    fun tearDown() = Timber.uproot(tree)

    @Test
    fun shownPopupReportsItsScreenWithTheTitle() {
        Timber.plant(tree)
        val popup = ViewerClosePopup(
            ViewerPopup.PopupType.TITLE, "読了", "", "", TitleGenre.MANGA, 101, "", "OK", 0, "閉じる", "星降る町の配達人"
        )
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ReadEndDialog.newInstance(popup).show(activity.supportFragmentManager, "readEnd")
        // Runs the pending fragment transaction and view creation, so anything the dialog logs on
        // showing happens before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // The failure message prints every captured line. One single message must contain the
        // screen name, "value=101" (the 101 passed to the popup) and the title text.
        assertTrue(logged.toString(), logged.any { "MANGA_RECOMMEND_TITLE_POPUP" in it && "value=101" in it && "星降る町の配達人" in it })
    }
}
