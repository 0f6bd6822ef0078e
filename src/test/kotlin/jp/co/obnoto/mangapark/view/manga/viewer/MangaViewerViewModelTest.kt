/*
 * Drives MangaViewerViewModel end to end: each test builds the view model through ViewerModule
 * with a new ApiClient aimed at a local ParkStubServer, calls its actions, and checks the events
 * it posts and the state the server records. Viewer subscribes to the event LiveData as soon as it
 * is made and keeps every event in arrival order. Its await idles the Robolectric main looper
 * while the server answers on its own threads, and it takes out the first event of the wanted
 * type. open waits for PageCount on manga chapters, so those tests start with view data loaded.
 * Every client made is kept so tearDown can shut it down.
 */
package jp.co.obnoto.mangapark.view.manga.viewer

import android.content.Context
import android.os.Looper
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.ComicPageItem
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.ViewerViewData
import jp.co.obnoto.mangapark.di.ViewerModule
import jp.co.obnoto.mangapark.stub.ParkStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.fragment.app.FragmentActivity
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.await
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.domain.repository.MovieRewardRepository
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardManager
import org.robolectric.Robolectric
import popup.ViewerPopup
import tracking.Tracker

/** The viewer's jobs, MangaViewerViewModel as the graph makes it -> gRPC -> the stub server. */
@RunWith(RobolectricTestRunner::class)
class MangaViewerViewModelTest {
    /**
     * One preferences file is handed to every view model a test makes, so whatever one viewer
     * writes there is visible to the next viewer opened in the same test.
     */
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("park", Context.MODE_PRIVATE)
    /**
     * JUnit makes a new test instance per test method, so each test starts its own server on its
     * own port.
     */
    private val server = ParkStubServer().start()
    /**
     * Every ApiClient made by open or by a test body is added here, so each one is shut down after
     * the test.
     */
    private val clients = mutableListOf<ApiClient>()

    @After
    fun tearDown() {
        // The clients are shut down before the server is closed, so no channel is still open when
        // its port goes away.
        clients.forEach { it.shutdown() }
        server.close()
    }

    /**
     * Wraps one view model together with the record of everything it has emitted.
     */
    private class Viewer(val viewModel: MangaViewerViewModel) {
        /**
         * Filled in arrival order. await removes the event it returns, so a second await for the
         * same type waits for a new event rather than matching the old one.
         */
        val events = mutableListOf<MangaViewerEvent>()

        init {
            // observeForever needs no lifecycle owner. It is never removed, so the list keeps
            // growing for as long as the view model lives.
            viewModel.event.observeForever { events += it }
        }

        /** Idles the main looper until an event of type [E] arrives; the first such is returned. */
        inline fun <reified E : MangaViewerEvent> await(): E {
            // 400 rounds with a 25 ms sleep each give the roughly 10 s limit named in the failure
            // message.
            repeat(400) {
                // Runs the tasks queued on the main looper, which is where LiveData hands values
                // to the observer.
                shadowOf(Looper.getMainLooper()).idle()
                // Only the first event of type E is removed. Events of other types stay in the
                // list for later awaits or for none checks.
                events.filterIsInstance<E>().firstOrNull()?.let { events.remove(it); return it }
                Thread.sleep(25)
            }
            // The message lists every event still unconsumed, to show what arrived instead.
            throw AssertionError("no ${E::class.simpleName} within 10 s; got $events")
        }
    }

    /**
     * skipsClosePopup and genre go into MangaViewerRequest.create, and the other flags are all
     * false.
     */
    private fun open(chapterId: Int, skipsClosePopup: Boolean = false, genre: TitleGenre = TitleGenre.MANGA): Viewer {
        val client = ApiClient(server.address).also { clients += it }
        return Viewer(ViewerModule.create(Tracker(), client, preferences)).apply {
            viewModel.init(MangaViewerRequest.create(chapterId, false, false, false, genre, false, skipsClosePopup))
            // Only MANGA waits here. The COMIC and MAGAZINE tests expect an error dialog instead
            // of pages, and they await it themselves.
            if (genre == TitleGenre.MANGA) await<MangaViewerEvent.PageCount>()
        }
    }

    /**
     * Throws if no view data has been set yet. Callers use it only after open has seen PageCount.
     */
    private val Viewer.data: ViewerViewData get() = viewModel.viewDataLiveData.value!!

    @Test
    fun aChapterOpensWithItsPagesAndTheEndPageAndPagesForward() {
        val viewer = open(1001)
        // Chapter 1001 gives six portrait pages: the content pages followed by PortraitLastPage as
        // the end page.
        val pages = viewer.data.portraitPages
        assertEquals(6, pages.size)
        assertEquals("http://127.0.0.1:9/pages/1001/1.png", (pages[0] as ComicPageItem.HorizontalPage).imageUrl)
        assertEquals(ComicPageItem.PortraitLastPage, pages.last())
        assertEquals(1002, viewer.data.nextChapter!!.id)

        // Starting from page 0, going forward selects index 1.
        viewer.viewModel.goToNextPage()
        assertEquals(1, viewer.await<MangaViewerEvent.PageSelected>().index)
    }

    @Test
    fun closingShowsTheServersPopupThenClosesAndAReopenRecoversThePage() {
        val viewer = open(1001)
        // Scrolls to page 3 before closing, so the position that the reopen below recovers is 3.
        viewer.viewModel.onPageScrolled(3)
        viewer.viewModel.close()
        val popup = viewer.await<MangaViewerEvent.ShowReadEnd>().popup
        assertEquals(ViewerPopup.PopupType.TITLE, popup.getPopupType())
        // The back event after the read-end popup is what finishes the close.
        viewer.viewModel.processBackEvent()
        viewer.await<MangaViewerEvent.CloseViewer>()

        // A new viewer for the same chapter posts Portrait with page 3, the page that was reached
        // before the close.
        assertEquals(3, open(1001).await<MangaViewerEvent.Portrait>().page)
    }

    @Test
    fun aFailedCloseRetriedFromItsErrorStillClosesTheViewer() {
        val viewer = open(1001)
        // The port is taken from the text after the last colon of the address, so the replacement
        // server can bind the same port the existing client still points at.
        val port = server.address.substringAfterLast(':').toInt()
        server.close()
        viewer.viewModel.close()
        // The awaited dialog is put back into events, so the loop below handles it along with any
        // later ones.
        viewer.events += viewer.await<MangaViewerEvent.ShowParkDialog>()
        // use closes the restarted server when the block ends.
        ParkStubServer(port).start().use {
            // The channel may still be backing off from the refused call: each error is retried until the close gets through.
            await("the close popup") {
                viewer.events.filterIsInstance<MangaViewerEvent.ShowParkDialog>().firstOrNull()
                    ?.let { viewer.events.remove(it); viewer.viewModel.createParkRequest(it.request) }
                // The wait ends once the read-end popup appears.
                viewer.events.filterIsInstance<MangaViewerEvent.ShowReadEnd>().firstOrNull()
            }
            viewer.viewModel.processBackEvent()
            viewer.await<MangaViewerEvent.CloseViewer>()
        }
    }

    @Test
    fun aPaidNextChapterAsksToConfirmAndOpeningItTakesTheCoins() {
        // Chapter 1003 leads to the paid chapter 1004, so openNextChapter asks for confirmation
        // instead of opening it.
        val viewer = open(1003)
        viewer.viewModel.openNextChapter()
        val confirm = viewer.await<MangaViewerEvent.ShowConfirmDialog>()
        assertEquals(1004, confirm.data.id)
        // The dialog's balance of 500 matches the server's balance, so nothing has been charged
        // yet.
        assertEquals(500, confirm.popupCleaner.paid)
        assertEquals(500, server.top.coin().paid)

        // Confirming with the chapter id produces ShowViewer, whose request is what would open the
        // paid chapter.
        viewer.viewModel.requestHorizontalReadLogs(confirm.data.id)
        val request = viewer.await<MangaViewerEvent.ShowViewer>().viewerRequest
        // A second view model built from the same graph opens that request, just as a new viewer
        // screen would.
        val paid = Viewer(ViewerModule.create(Tracker(), ApiClient(server.address).also { clients += it }, preferences))
        paid.viewModel.init(request)
        paid.await<MangaViewerEvent.ViewDataReady>()
        // Opening the chapter takes 30 coins: 500 becomes 470 both on the server and in the new
        // viewer's data.
        assertEquals(470, server.top.coin().paid)
        assertEquals(470, paid.data.coin.paid)
    }

    @Test
    fun voteAndBookmarkReachTheServerAndASecondVoteIsRefused() {
        val viewer = open(1001)
        viewer.viewModel.onVoteRequested(1001)
        viewer.await<MangaViewerEvent.VoteDone>()
        // Title 101 is bookmarked. Its second argument is false.
        viewer.viewModel.addBookmarkRequest(101, false)
        viewer.await<MangaViewerEvent.BookmarkAdded>()
        assertEquals(1, server.viewer.votes(1001))
        assertTrue(server.viewer.isBookmarked(101))

        // A repeated vote for 1001 comes back as an error dialog, and the server count stays at 1.
        viewer.viewModel.onVoteRequested(1001)
        viewer.await<MangaViewerEvent.ShowParkDialog>()
        assertEquals(1, server.viewer.votes(1001))
    }

    @Test
    fun aRewardMovieWithNoAdEndsInTheFailedPlaybackMessageAndOpensNothing() {
        val viewer = open(1002)
        // MovieRewardManager is given an activity that Robolectric has taken through setup.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        viewer.viewModel.load(MovieRewardManager(activity, MovieRewardRepository(preferences), Tracker()))
        // Asks for the reward movie for chapter 1003. No ad can play, so the flow ends with the
        // playback-failure toast.
        viewer.viewModel.requestMovieReward(1003)
        assertEquals(R.string.error_movie_reward_fail_playback, viewer.await<MangaViewerEvent.ShowToast>().message)
        assertTrue(viewer.events.none { it is MangaViewerEvent.ShowViewer })
        // The balance is still 500, so no coins were taken for the chapter that did not open.
        assertEquals(500, server.top.coin().paid)
    }

    @Test
    fun theClosePopupChainSkipsWhenAskedAndNamesTheChallengeOnceItsChaptersAreReadWhoseRewardIsReceivedOnce() {
        // With skipsClosePopup set, close goes straight to CloseViewer and no read-end popup is
        // posted.
        open(1001, skipsClosePopup = true).apply {
            viewModel.close()
            await<MangaViewerEvent.CloseViewer>()
            assertTrue(events.none { it is MangaViewerEvent.ShowReadEnd })
        }
        // Chapter 1002 closes with the PROFILE popup, and chapter 1003 closes with the CHALLENGE
        // popup.
        open(1002).apply {
            viewModel.close()
            assertEquals(ViewerPopup.PopupType.PROFILE, await<MangaViewerEvent.ShowReadEnd>().popup.getPopupType())
        }
        open(1003).apply {
            viewModel.close()
            assertEquals(ViewerPopup.PopupType.CHALLENGE, await<MangaViewerEvent.ShowChallengeAchievement>().popup.getPopupType())
            // The bonus is read before the claim, so the check does not depend on the starting
            // bonus. The claim adds 50.
            val bonus = server.wallet.coin().bonus
            viewModel.requestChallengeReward()
            await<MangaViewerEvent.CloseViewer>()
            assertEquals(bonus + 50, server.wallet.coin().bonus)
        }
    }

    @Test
    fun tooFewCoinsForAPaidVolumeIsAnErrorThatRepeatsTheRequestAndTakesNothing() {
        // A COMIC volume with too few coins produces no PageCount. The error dialog carries the
        // server's message.
        val error = open(5002, genre = TitleGenre.COMIC).await<MangaViewerEvent.ShowParkDialog>()
        assertTrue(error.error is ApiError.Message)
        assertEquals("コインが足りません", error.error.message)
        // The dialog carries the request to repeat: ShowComicRequest for 5002 with both flags
        // false.
        assertEquals(ParkRequest.ShowComicRequest(5002, false, false), error.request)
        assertEquals(500, server.top.coin().paid)
    }

    @Test
    fun tooFewCoinsForAnIssueIsRefusedButATrialReadOpensItsTrialPages() {
        // The MAGAZINE issue 7002 is refused the same way, with ShowMagazineRequest as the request
        // to repeat.
        val refused = open(7002, genre = TitleGenre.MAGAZINE).await<MangaViewerEvent.ShowParkDialog>()
        assertEquals(ParkRequest.ShowMagazineRequest(7002, false, false), refused.request)
        assertEquals(500, server.top.coin().paid)
        val trial = Viewer(ViewerModule.create(Tracker(), ApiClient(server.address).also { clients += it }, preferences))
        // This request differs from the refused one only in its second argument being true, and it
        // is answered with pages.
        trial.viewModel.init(MangaViewerRequest.create(7002, true, false, false, TitleGenre.MAGAZINE))
        trial.await<MangaViewerEvent.PageCount>()
        // Two trial pages of eight, then the end page.
        assertEquals(3, trial.data.portraitPages.size)
    }

    @Test
    fun pagesConvertBetweenPortraitAndLandscapeWithTheEndPageKeptAtTheEnd() {
        // Chapter 1001's pages: portrait 0 to 4 hold content and portrait 5 is the end page.
        val data = open(1001).data
        // Pairs of portrait pages share one spread: 0,1 go to 0, 2,3 go to 1, page 4 is alone on
        // spread 2, and the end page is on spread 3.
        assertEquals(listOf(0, 0, 1, 1, 2, 3), (0..5).map { data.toLandscapePage(it) })
        // Each spread maps back to its first portrait page: spreads 0 to 3 give 0, 2, 4 and 5.
        assertEquals(listOf(0, 2, 4, 5), (0..3).map { data.toPortraitPage(it) })
        // Spread 2 holds only page 5.png, so its second image URL is empty.
        assertEquals(ComicPageItem.LandscapePage("http://127.0.0.1:9/pages/1001/5.png", ""), data.landscapePages[2])
    }
}
