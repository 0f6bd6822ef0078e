/*
 * Exercises the radio player fragment hosted in LegacySeiyuRadioPlayerActivity, and the chapter
 * comment screen, in Robolectric against a stub server started for each test instance. Field
 * initialisation starts the server, commits its address, and registers the playback service's
 * binder, so the player's bindService receives it. open builds the activity, wraps it with the
 * fragment's RadioPlayerServiceViewModel in Player, and waits until the requested chapter is
 * loaded. Tests then click player views and read playbackState, progressState and chapterState, or
 * the stub wallet through coins. The comment tests build ChapterCommentActivity either from a
 * started intent or directly.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.ChapterCommentRequest
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.ui.comment.chapter.ChapterCommentActivity
import jp.co.obnoto.mangapark.view.billing.BillingActivity
import jp.co.obnoto.mangapark.view.seiyu_radio.player.LegacySeiyuRadioPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import jp.co.obnoto.mangapark.ui.comment.chapter.CommentSortType
import java.net.ServerSocket

/** The player as the radio detail opens it: play, buy, pause / seek / next, comments, the headset. */
@RunWith(RobolectricTestRunner::class)
class RadioPlayerFragmentTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This runs as a field initialiser, when JUnit constructs the instance for each test, so the
     * address and service binding are in place before any activity exists.
     */
    private val server = ParkStubServer().start().also {
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, it.address).commit()
        // Robolectric binds no service by itself: the player's connection is handed the service's binder.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, RadioPlaybackService::class.java),
            Robolectric.setupService(RadioPlaybackService::class.java).onBind(Intent())
        )
    }

    @After
    fun tearDown() = server.close()

    /**
     * Polls up to 800 times, 25 ms apart (about 20 s), idling the main looper before each check,
     * and returns on the first true.
     */
    private fun await(condition: () -> Boolean) {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("not within 20 s")
    }

    /**
     * Pairs the activity with its player fragment. The view model is asked for with the fragment
     * as store owner and the fragment's own factory, so an instance already kept there for that
     * class is returned instead of a new one.
     */
    private class Player(val activity: LegacySeiyuRadioPlayerActivity, val fragment: RadioPlayerFragment) {
        val service: RadioPlayerServiceViewModel =
            ViewModelProvider(fragment, fragment.viewModelFactory)[RadioPlayerServiceViewModel::class.java]
        /**
         * A getter, so each read returns the current playback state rather than the state at
         * construction.
         */
        val state get() = service.playbackState.value
        fun click(id: Int) = activity.findViewById<View>(id).performClick()
    }

    /**
     * autoPlay and genre are passed to createIntent with the chapter id, and the two false
     * arguments stay fixed. The final await ensures a returned player already has chapterState on
     * the requested id.
     */
    private fun open(chapterId: Int, genre: TitleGenre = TitleGenre.RADIO, autoPlay: Boolean = true): Player {
        val activity = Robolectric.buildActivity(
            LegacySeiyuRadioPlayerActivity::class.java,
            LegacySeiyuRadioPlayerActivity.createIntent(context, chapterId, false, false, autoPlay, genre)
        ).setup().get()
        val player = Player(activity, activity.supportFragmentManager.findFragmentById(R.id.radio_player_container) as RadioPlayerFragment)
        await { player.service.chapterState.value?.id == chapterId }
        return player
    }

    /**
     * Sums the bonus and paid coins, so tests compare the whole balance before and after a
     * purchase.
     */
    private fun coins() = server.wallet.coin().let { it.bonus + it.paid }

    /** The purchase button's coin dialog, answered with its positive button once the balance shows. */
    private fun Player.buy() {
        click(R.id.radio_player_purchase)
        await { (ShadowDialog.getLatestDialog() as AlertDialog?)?.findViewById<TextView>(android.R.id.message)?.text?.isNotEmpty() == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets work posted by the click run, such as starting an activity, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFreeEpisodePlaysOnOpening() {
        // Chapter 5011, opened with autoPlay on, must reach PLAYING and show the pause view.
        val player = open(5011)
        await { player.state == RadioPlaybackState.PLAYING }
        assertEquals(View.VISIBLE, player.activity.findViewById<View>(R.id.radio_player_pause).visibility)
    }

    @Test
    fun buyingWithEnoughCoinsLowersTheBalanceAndPlays() {
        // With autoPlay off, buying chapter 5012 must start playback and lower the total by 30
        // coins.
        val player = open(5012, autoPlay = false)
        val before = coins()
        player.buy()
        await { player.state == RadioPlaybackState.PLAYING }
        assertEquals(before - 30, coins())
    }

    @Test
    fun tooFewCoinsOfferTheCoinShop() {
        // Buying chapter 5013 must instead start BillingActivity and leave the total unchanged.
        val player = open(5013, autoPlay = false)
        val before = coins()
        player.buy()
        assertEquals(BillingActivity::class.java.name, shadowOf(player.activity).nextStartedActivity.component!!.className)
        assertEquals(before, coins())
    }

    @Test
    fun aPaidEpisodesConfirmOpensItsComments() {
        // For VOICE_DRAMA chapter 6012 the purchase dialog holds a coin_consume_comment view. The
        // await waits until it is visible, and clicking it must start ChapterCommentActivity with
        // a VoiceDrama request for 6012.
        val player = open(6012, TitleGenre.VOICE_DRAMA, autoPlay = false)
        player.click(R.id.radio_player_purchase)
        await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.coin_consume_comment)?.visibility == View.VISIBLE }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.coin_consume_comment).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(player.activity).nextStartedActivity
        assertEquals(ChapterCommentActivity::class.java.name, intent.component!!.className)
        assertEquals(6012, (intent.getSerializableExtra("ChapterCommentRequest") as ChapterCommentRequest.VoiceDrama).chapterId)
    }

    @Test
    fun pauseSeekAndNextChangeTheState() {
        val player = open(6011, TitleGenre.VOICE_DRAMA)
        await { player.state == RadioPlaybackState.PLAYING }
        // Pause and seekTo are checked right after the call without idling, so both must update
        // state at once. After next, chapterState must move to 6012.
        player.click(R.id.radio_player_pause)
        assertEquals(RadioPlaybackState.PAUSED, player.state)
        player.service.seekTo(42)
        assertEquals(42, player.service.progressState.value)
        player.click(R.id.radio_player_next)
        assertEquals(6012, player.service.chapterState.value!!.id)
        // The next episode is not bought: it does not play.
        assertEquals(RadioPlaybackState.NONE, player.state)
    }

    @Test
    fun theEpisodesCommentsListAndPost() {
        val player = open(6011, TitleGenre.VOICE_DRAMA, autoPlay = false)
        // The comment view is clicked only once it is VISIBLE. The recorded intent then builds the
        // comment activity, whose list must start empty; after posting, it must hold exactly one
        // comment with the posted body, and the adapter must show it.
        await { player.activity.findViewById<View>(R.id.radio_player_comment).visibility == View.VISIBLE }
        player.click(R.id.radio_player_comment)
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(player.activity).nextStartedActivity
        assertEquals(ChapterCommentActivity::class.java.name, intent.component!!.className)

        val comments = Robolectric.buildActivity(ChapterCommentActivity::class.java, intent).setup().get()
        val list = comments.findViewById<RecyclerView>(R.id.chapter_comment_list)
        await { comments.viewModel.uiState.value.comments != null }
        // Closes whatever dialog the first load left open, if any, before posting.
        ShadowDialog.getLatestDialog()?.dismiss()
        assertEquals(0, comments.viewModel.uiState.value.comments!!.size)
        comments.findViewById<EditText>(R.id.chapter_comment_body).setText("いい話でした")
        comments.findViewById<Button>(R.id.chapter_comment_post).performClick()
        await { comments.viewModel.uiState.value.comments?.size == 1 }
        assertEquals("いい話でした", comments.viewModel.uiState.value.comments!![0].body)
        await { (list.adapter?.itemCount ?: 0) >= 1 }
    }

    @Test
    fun theCommentsRetryAFailedLoadAndTheToolbarShowsTheHelpAndSorts() {
        // ServerSocket(0) takes a free port from the system and use closes it at once, so nothing
        // listens there and the first comment load fails with a retry dialog.
        val port = ServerSocket(0).use { it.localPort }
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, "127.0.0.1:$port").commit()
        val comments = Robolectric.buildActivity(
            ChapterCommentActivity::class.java,
            ChapterCommentActivity.createIntent(context, ChapterCommentRequest.VoiceDrama(6011, 601, "ドラマ"))
        ).setup().get()
        val dialog = { ShadowDialog.getLatestDialog() as AlertDialog? }
        val retry = context.getString(R.string.api_error_retry)
        await { dialog()?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == retry }
        // Starts a stub server on that same port. use closes it when the block ends, apart from
        // the field server that tearDown closes.
        ParkStubServer(port).start().use {
            // The channel may still be backing off from the refused connection: retry until the list loads.
            await {
                // Clicks retry only while a showing dialog's positive button reads retry, so
                // repeated polls never click a dismissed dialog.
                dialog()?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.takeIf { it.text == retry }?.performClick()
                comments.viewModel.uiState.value.comments != null
            }
            val help = context.getString(R.string.comment_help_message)
            val toolbar = comments.findViewById<Toolbar>(R.id.chapter_comment_toolbar)
            // The first list shows the help once by itself; the toolbar's help shows it again.
            await { dialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text == help }
            // Closing the first help dialog means the next await can only be satisfied by the new
            // one the toolbar opens.
            dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            toolbar.menu.performIdentifierAction(R.id.help, 0)
            await { dialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text == help }

            toolbar.menu.performIdentifierAction(R.id.sort, 0)
            // The sort item opens a popup menu, and ShadowPopupMenu returns the latest one so its
            // like item can be chosen. The state must reach sortType LIKE with a first page of
            // comments.
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.sort_iine, 0)
            await { comments.viewModel.uiState.value.let { it.sortType == CommentSortType.LIKE && it.comments?.isFirstPage == true } }
        }
    }

    @Test
    fun unpluggingTheHeadsetPauses() {
        val player = open(5011)
        await { player.state == RadioPlaybackState.PLAYING }
        // Sends ACTION_HEADSET_PLUG broadcasts: state 1 must leave playback PLAYING and state 0
        // must pause it. Idling after each send lets the receiver run before the check.
        context.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RadioPlaybackState.PLAYING, player.state)
        context.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RadioPlaybackState.PAUSED, player.state)
    }
}
