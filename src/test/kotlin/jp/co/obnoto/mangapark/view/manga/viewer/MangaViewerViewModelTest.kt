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
import jp.co.obnoto.mangapark.stub.ViewerData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import popup.ViewerPopup
import tracking.Tracker

/** The viewer's jobs, MangaViewerViewModel as the graph makes it -> gRPC -> the stub server. */
@RunWith(RobolectricTestRunner::class)
class MangaViewerViewModelTest {
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("park", Context.MODE_PRIVATE)
    private val server = ParkStubServer().start()
    private val clients = mutableListOf<ApiClient>()

    @After
    fun tearDown() {
        clients.forEach { it.shutdown() }
        server.close()
    }

    private class Viewer(val viewModel: MangaViewerViewModel) {
        val events = mutableListOf<MangaViewerEvent>()

        init {
            viewModel.event.observeForever { events += it }
        }

        /** Idles the main looper until an event of type [E] arrives; the first such is returned. */
        inline fun <reified E : MangaViewerEvent> await(): E {
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                events.filterIsInstance<E>().firstOrNull()?.let { events.remove(it); return it }
                Thread.sleep(25)
            }
            throw AssertionError("no ${E::class.simpleName} within 10 s; got $events")
        }
    }

    private fun open(chapterId: Int, isPurchase: Boolean = false): Viewer {
        val client = ApiClient(server.address).also { clients += it }
        return Viewer(ViewerModule.create(Tracker(), client, preferences)).apply {
            viewModel.init(MangaViewerRequest.create(chapterId, false, isPurchase, false, TitleGenre.MANGA))
            await<MangaViewerEvent.ViewDataReady>()
        }
    }

    private val Viewer.data: ViewerViewData get() = viewModel.viewDataLiveData.value!!

    @Test
    fun aChapterOpensWithItsPagesAndTheEndPageAndPagesForward() {
        val viewer = open(101)
        val pages = viewer.data.portraitPages
        assertEquals(6, pages.size)
        assertEquals("http://127.0.0.1:9/pages/101/1.png", (pages[0] as ComicPageItem.HorizontalPage).imageUrl)
        assertEquals(ComicPageItem.PortraitLastPage, pages.last())
        assertEquals(102, viewer.data.nextChapter!!.id)

        viewer.viewModel.goToNextPage()
        assertEquals(1, viewer.await<MangaViewerEvent.PageSelected>().index)
    }

    @Test
    fun closingShowsTheServersPopupThenClosesAndAReopenRecoversThePage() {
        val viewer = open(101)
        viewer.viewModel.onPageScrolled(3)
        viewer.viewModel.close()
        val popup = viewer.await<MangaViewerEvent.ClosePopup>().popup
        assertEquals(ViewerPopup.PopupType.TITLE, popup.getPopupType())
        viewer.viewModel.processBackEvent()
        viewer.await<MangaViewerEvent.CloseViewer>()

        assertEquals(3, open(101).await<MangaViewerEvent.Portrait>().page)
    }

    @Test
    fun aPaidNextChapterAsksToConfirmAndOpeningItTakesTheCoins() {
        val viewer = open(102)
        viewer.viewModel.openNextChapter()
        val confirm = viewer.await<MangaViewerEvent.ChapterOpen>()
        assertEquals(103, confirm.chapter.id)
        assertEquals(120, confirm.coin.let { it.free + it.bonus + it.paid })
        assertEquals(ViewerData.Balance(0, 20, 100), server.viewer.coins())

        viewer.viewModel.openPageRead(confirm.chapter.id)
        val request = viewer.await<MangaViewerEvent.OpenPage>().request
        val paid = Viewer(ViewerModule.create(Tracker(), ApiClient(server.address).also { clients += it }, preferences))
        paid.viewModel.init(request)
        paid.await<MangaViewerEvent.ViewDataFinished>()
        assertEquals(ViewerData.Balance(0, 0, 90), server.viewer.coins())
        assertEquals(90, paid.data.coin.paid)
    }

    @Test
    fun voteAndBookmarkReachTheServerAndASecondVoteIsRefused() {
        val viewer = open(101)
        viewer.viewModel.onVoteRequested(101)
        viewer.await<MangaViewerEvent.VoteDone>()
        viewer.viewModel.addBookmarkRequest(1, false)
        viewer.await<MangaViewerEvent.BookmarkAdded>()
        assertEquals(1, server.viewer.votes(101))
        assertTrue(server.viewer.isBookmarked(1))

        viewer.viewModel.onVoteRequested(101)
        viewer.await<MangaViewerEvent.Error>()
        assertEquals(1, server.viewer.votes(101))
    }
}
