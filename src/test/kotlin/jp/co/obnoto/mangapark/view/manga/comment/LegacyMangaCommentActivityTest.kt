/*
 * Runs the comment activity for title 101 under Robolectric against a local stub server. Before
 * each test, the server's address is saved in preferences, and each test closes the server
 * afterwards. The tests poll with await until the toolbar, the list rows or the server's stored
 * bodies reach the expected value. The scenarios are posting and deleting a comment, liking one,
 * and retrying a like that failed while the server was down.
 */
package jp.co.obnoto.mangapark.view.manga.comment

import jp.co.obnoto.mangapark.await
import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.stub.ParkStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** A title's comments as the viewer opens them (LegacyMangaCommentActivity.createIntent), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class LegacyMangaCommentActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ParkStubServer

    @Before
    fun setUp() {
        // commit writes synchronously, so the stub's address is stored before open() builds the
        // activity that reads it.
        server = ParkStubServer().start()
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() = server.close()

    /**
     * setup() takes the activity through create, start and resume before the test touches its
     * views.
     */
    private fun open() = Robolectric.buildActivity(
        LegacyMangaCommentActivity::class.java, LegacyMangaCommentActivity.createIntent(context, 101)
    ).setup().get()

    @Test
    fun commentsListPostAndDelete() {
        val comments = open()
        val toolbar = comments.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar title carries the comment count; the stub starts with two comments for title
        // 101.
        await("comments") { toolbar.title?.takeIf { it == "コメント (2)" } }
        ShadowDialog.getLatestDialog()?.dismiss() // the comment rules, shown on the first visit

        comments.findViewById<EditText>(R.id.body_edit).setText("面白かった")
        comments.findViewById<Button>(R.id.post_button).performClick()
        // Waits first for the server to store the body, then for the list to show the count of
        // three.
        await("posted") { server.comments.bodies(101).takeIf { "面白かった" in it } }
        await("listed") { toolbar.title?.takeIf { it == "コメント (3)" } }

        val list = comments.findViewById<RecyclerView>(R.id.recycler_view)
        // Robolectric does not lay out views on its own, so the list is measured and laid out by
        // hand before its rows can be read as children.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        // The first row is taken to be the new comment, the only one whose delete button is shown.
        val delete = await("own comment") { list.getChildAt(0)?.findViewById<Button>(R.id.comment_delete)?.takeIf { it.isShown } }
        delete.performClick()
        await("confirm") { ShadowDialog.getLatestDialog() as? AlertDialog }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("deleted") { server.comments.bodies(101).takeIf { "面白かった" !in it } }
        // After the delete, only the stub's two original comments remain.
        assertEquals(2, server.comments.bodies(101).size)
    }

    /** Opens the comments, closes the rules, and answers the first comment's like button. */
    private fun openFirstLike(): () -> Button? {
        val list = open().findViewById<RecyclerView>(R.id.recycler_view)
        ShadowDialog.getLatestDialog()?.dismiss()
        // The returned lambda lays the list out again on every call, because a like rebinds the
        // row, and then reads the first row's like button.
        return { list.measure(0, 0); list.layout(0, 0, 1080, 4000); list.getChildAt(0)?.findViewById<Button>(R.id.comment_like) }
    }

    @Test
    fun aLikeIsRedrawnInTheOpenList() {
        val row = openFirstLike()
        // The label changes along with the count: five before the press, six after.
        await("likes") { row()?.takeIf { it.text == "いいね 5" } }.performClick()
        await("liked") { row()?.takeIf { it.text == "いいね済み 6" } }
    }

    @Test
    fun aFailedLikeIsLikedAgainByItsRetry() {
        val row = openFirstLike()
        val like = await("likes") { row()?.takeIf { it.text == "いいね 5" } }
        // The same port is reused, so the restarted server is at the address already stored in
        // preferences.
        val port = server.port
        server.close()
        like.performClick()
        // The like fails because the server is down, which opens an error dialog with a retry
        // button.
        val error = await("the error") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        server = ParkStubServer(port).start()
        // The channel reconnects after its back-off: retry from each error until the like is in.
        var retry: AlertDialog? = error
        // On each poll, the retry of the latest showing dialog is pressed, and any new error
        // dialog is picked up for the next poll, until the row shows the liked count.
        await("liked again") {
            retry?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            retry = ShadowDialog.getLatestDialog() as? AlertDialog
            row()?.takeIf { it.text == "いいね済み 6" }
        }
    }
}
