/*
 * Exercises the viewer as other screens start it, and the challenge list dialog, against a stub
 * server. The stub's wallet gives enough paid coins for the purchases here. open() builds the
 * viewer from createIntent and waits until the page list has items. Tests then scroll to the end
 * page and read its buttons, or they drive the page counter and seek bar. Server state is checked
 * through the stub's viewer, wallet and catalog. The challenge tests show the dialog on a bare
 * FragmentActivity and check that the reward is paid out once.
 */
package jp.co.obnoto.mangapark.view.manga.viewer

import jp.co.obnoto.mangapark.await
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.api.proto.catalog.PurchaseChapterRequest
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.stub.ParkStubServer
import jp.co.obnoto.mangapark.stub.Wallet
import jp.co.obnoto.mangapark.ui.challenge.list.ChallengeListDialog
import jp.co.obnoto.mangapark.view.manga.comment.LegacyMangaCommentActivity
import jp.co.obnoto.mangapark.view.manga.title_detail.LegacyMangaTitleDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.airbnb.epoxy.EpoxyControllerAdapter
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The viewer as other screens start it (MangaViewerActivity.createIntent), and the challenge list it opens, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MangaViewerActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ParkStubServer

    @Before
    fun setUp() {
        // Paid coins enough for volume 5101 (450) and chapter 1004 (30).
        server = ParkStubServer(wallet = Wallet(30, 20, 1000)).start()
        context.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_API_ADDRESS, server.address).commit()
    }

    @After
    fun tearDown() = server.close()

    /** The viewer on [chapterId] as title detail starts it, once its pages are there. */
    private fun open(chapterId: Int, genre: TitleGenre = TitleGenre.MANGA, isPurchase: Boolean = false): Pair<MangaViewerActivity, RecyclerView> {
        val viewer = Robolectric.buildActivity(
            MangaViewerActivity::class.java,
            MangaViewerActivity.createIntent(context, MangaViewerRequest.create(chapterId, false, isPurchase, false, genre))
        ).setup().get()
        return viewer to await("pages") { viewer.findViewById<RecyclerView>(R.id.pages)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
    }

    @Test
    fun aFreeChapterOpensWithItsPagesAndPagesToTheEndPage() {
        val (viewer, pages) = open(1001)
        assertEquals(6, pages.adapter!!.itemCount)
        // Scrolling to the last item, index 5 of 6, is what binds the end page.
        pages.scrollToPosition(pages.adapter!!.itemCount - 1)
        // A chapter's pages and end page are built by its page controller.
        assertTrue(pages.adapter is EpoxyControllerAdapter)
        val next = await("end page") { viewer.findViewById<Button>(R.id.end_next) }
        assertEquals("次の話へ: 第2話", next.text)
        assertEquals("いいね 0", viewer.findViewById<Button>(R.id.end_vote).text)
        // The bookmark reaches the server and the button then offers to remove it; a share opens the share sheet.
        viewer.findViewById<Button>(R.id.end_bookmark).performClick()
        // The label changes once the server has taken the bookmark, so the server check that
        // follows sees it.
        await("bookmarked") { viewer.findViewById<Button>(R.id.end_bookmark).takeIf { it.text == "お気に入りから外す" } }
        assertTrue(server.viewer.isBookmarked(101))
        // Sharing goes through the platform chooser rather than a specific app.
        viewer.findViewById<Button>(R.id.end_share_twitter).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).nextStartedActivity.action)
    }

    @Test
    fun theMenuCountsPagesAndOpensTheCommentsTheChaptersAndTheSeekBar() {
        val (viewer, pages) = open(1001)
        val count = viewer.findViewById<TextView>(R.id.viewer_page_count)
        // The counter reads current page over total, counting from 1, so index 1 shows 2 / 6.
        assertEquals("1 / 6", count.text.toString())
        pages.scrollToPosition(1)
        await("page 2") { count.takeIf { it.text.toString() == "2 / 6" } }

        // Tapping the counter brings up the menu's seek bar.
        count.performClick()
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.viewer_seek).visibility)
        viewer.findViewById<Button>(R.id.viewer_comments).performClick()
        assertEquals(LegacyMangaCommentActivity::class.java.name, shadowOf(viewer).nextStartedActivity.component!!.className)
        viewer.findViewById<Button>(R.id.viewer_chapter_list).performClick()
        // The chapter list opens title detail for the chapter's title, 101.
        assertEquals(101, shadowOf(viewer).nextStartedActivity.getIntExtra(LegacyMangaTitleDetailActivity.EXTRA_TITLE_ID, 0))
    }

    @Test
    fun theSeekBarLandsOnThePagePicked() {
        val (viewer, _) = open(1001)
        val count = viewer.findViewById<TextView>(R.id.viewer_page_count)
        val seek = viewer.findViewById<SeekBar>(R.id.viewer_seek)
        // From page 1 to page 3, then from page 4 to page 2: moves of more than one page land on the page picked.
        for ((index, page) in listOf(2 to "3 / 6", 3 to "4 / 6", 1 to "2 / 6")) {
            // Calls the listener directly with fromUser true, as a drag would; progress is
            // zero-based, so progress 2 lands on 3 / 6.
            shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, index, true)
            // 100 steps of 20 ms give two seconds of looper time for the scroll to finish before
            // the counter is read.
            repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
            assertEquals(page, count.text.toString())
        }
    }

    @Test
    fun aPaidNextChapterIsConfirmedThenChargedWhenItOpens() {
        val (viewer, pages) = open(1003)
        pages.scrollToPosition(pages.adapter!!.itemCount - 1)
        await("end page") { viewer.findViewById<Button>(R.id.end_next) }.performClick()
        // The confirmation shows the price and the balance the server gives, then reads with coins.
        val paid = server.wallet.coin().paid
        val confirm = await("confirmation") {
            (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.findViewById<TextView>(android.R.id.message)?.text?.isNotEmpty() == true }
        }
        assertTrue(confirm.findViewById<TextView>(android.R.id.message)!!.text.contains("購入 $paid"))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming only starts the next viewer, so the balance is still the same at this point.
        val next = await("next viewer") { shadowOf(viewer).nextStartedActivity }
        assertEquals(MangaViewerActivity::class.java.name, next.component!!.className)
        assertEquals(paid, server.wallet.coin().paid)
        val paidViewer = Robolectric.buildActivity(MangaViewerActivity::class.java, next).setup().get()
        await("paid pages") { paidViewer.findViewById<RecyclerView>(R.id.pages)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        // Chapter 1004 costs 30 coins, which are taken when the new viewer loads its pages.
        assertEquals(paid - 30, server.wallet.coin().paid)
    }

    @Test
    fun theEndPageOffersRentalForANextChapterNotBoughtYetOnly() {
        // Opens a fresh viewer on the chapter and returns the visibility of the rental button on
        // its end page, so the second call sees the changed catalog.
        val rental = { chapterId: Int ->
            val (viewer, pages) = open(chapterId)
            pages.scrollToPosition(pages.adapter!!.itemCount - 1)
            await("end page") { viewer.findViewById<View>(R.id.end_purchase_rental) }.visibility
        }
        assertEquals(View.VISIBLE, rental(1002))
        // 1002's next, 1003, bought on the title page.
        server.catalog.purchaseChapter(PurchaseChapterRequest.newBuilder().setChapterId(1003).build())
        assertEquals(View.GONE, rental(1002))
    }

    @Test
    fun aLabChapterOpensThroughItsPageControllerToTheEndPage() {
        val (viewer, pages) = open(2002, TitleGenre.LAB)
        assertTrue(pages.adapter is EpoxyControllerAdapter)
        // Four items, with the end page at index 3.
        assertEquals(4, pages.adapter!!.itemCount)
        pages.scrollToPosition(3)
        // The last chapter: no next button; a vote reaches the server and the end page counts it.
        val vote = await("end page") { viewer.findViewById<Button>(R.id.end_vote) }
        assertEquals(View.GONE, viewer.findViewById<Button>(R.id.end_next).visibility)
        vote.performClick()
        await("vote counted") { viewer.findViewById<Button>(R.id.end_vote).takeIf { it.text == "いいね 1" } }
        // The stub counts one vote for chapter 2002, which matches the label's count of 1.
        assertEquals(1, server.viewer.votes(2002))
    }

    @Test
    fun aVolumeIsBoughtAndOpensThroughItsPageControllerToTheComicEndPage() {
        // With isPurchase true, opening the volume buys it, so 450 is taken before the pages are
        // checked.
        val (viewer, pages) = open(5101, TitleGenre.COMIC, isPurchase = true)
        assertEquals(10, pages.adapter!!.itemCount)
        assertEquals(1000 - 450, server.wallet.coin().paid)
        pages.scrollToPosition(9)
        // Bought, and the last volume of a complete title (catalog.json's 102): the end page says it is complete.
        val note = await("end page") { viewer.findViewById<TextView>(R.id.no_next_chapter_text) }
        assertEquals("この作品は完結しています", note.text)
    }

    @Test
    fun aVolumeOfASeriesListsTheSeriesOtherVolumesOnItsEndPage() {
        // Volume 5003 is bought on opening as well, and its end page lists the series' other
        // volumes.
        val (viewer, pages) = open(5003, TitleGenre.COMIC, isPurchase = true)
        pages.scrollToPosition(pages.adapter!!.itemCount - 1)
        val cells = await("same series") { viewer.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }
        assertEquals(2, cells.adapter!!.itemCount) // volumes 5001 and 5002
        assertEquals("星降る町の配達人 1巻", await("cell") { cells.findViewById<TextView>(R.id.cell_subtitle) }.text)
        // The last volume so far of a title still running: no next volume yet, with the server's note on the next one.
        assertEquals("次の巻はまだ配信されていません", viewer.findViewById<TextView>(R.id.no_next_chapter_text).text)
        assertEquals("第4巻は近日配信予定", viewer.findViewById<TextView>(R.id.update_info_text).text)
    }

    @Test
    fun theChallengeListShowsTheServersChallengesAndADoneOneGivesItsCoinsOnce() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = ChallengeListDialog().apply { show(activity.supportFragmentManager, "challenges") }
        val list = await("challenges") {
            // Waits for an action button to be bound, not just for the list, since the rows come
            // from the server.
            dialog.view?.findViewById<RecyclerView>(R.id.challenge_list)?.takeIf { it.findViewById<Button>(R.id.challenge_action) != null }
        }
        // Three challenges, each a row and a space, after the top space, the logo and a space.
        assertEquals(9, list.adapter!!.itemCount)
        assertEquals("ログインチャレンジ", list.findViewById<TextView>(R.id.challenge_name).text)
        // Read before the first claim, so the reward is measured against whatever bonus the stub
        // started with.
        val bonus = server.wallet.coin().bonus

        list.findViewById<Button>(R.id.challenge_action).performClick()
        await("received") { list.findViewById<Button>(R.id.challenge_action).takeIf { it.text == "受け取り済み" } }
        // The claimed challenge gives 10 bonus coins.
        assertEquals(bonus + 10, server.wallet.coin().bonus)

        list.findViewById<Button>(R.id.challenge_action).performClick()
        // Eight rounds of idling and real sleeps give a second claim time to reach the server, if
        // one was sent; the bonus must stay the same.
        repeat(8) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertEquals(bonus + 10, server.wallet.coin().bonus)
    }

    @Test
    fun theChallengeListsBarOpensThePageAboutChallengesAndCloses() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = ChallengeListDialog().apply { show(activity.supportFragmentManager, "challenges") }
        val bar = await("the bar") { dialog.view }
        bar.findViewById<View>(R.id.challenge_url).performClick()
        // The bar's link starts an activity whose data is the page about challenges.
        val page = await("the page") { shadowOf(activity).nextStartedActivity }
        assertEquals("https://comics.example/uploaded/challenge/", page.dataString)
        bar.findViewById<View>(R.id.challenge_home).performClick()
        // true.takeIf turns the condition into a value, so await returns only once the dialog is
        // no longer added.
        await("closed") { true.takeIf { !dialog.isAdded } }
    }
}
