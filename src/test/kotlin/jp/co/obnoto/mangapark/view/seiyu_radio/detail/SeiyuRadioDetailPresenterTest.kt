/*
 * Exercises SeiyuRadioDetailPresenter with a real RadioRepository and ApiClient against a
 * ParkStubServer, and RecordingView records every call the presenter makes. @Before loads title
 * 501 and waits, so each test starts with one delivery in shown. awaitData detects a new delivery
 * by comparing the size of shown, and it rethrows any error the view receives. buy calls the
 * repository directly and blocks, so coin changes reach the server before the presenter reloads.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.detail

import android.content.Context
import android.os.Looper
import io.grpc.Status
import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.SeiyuRadioDetailViewData
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import jp.co.obnoto.mangapark.repository.grpc.RadioRepository
import jp.co.obnoto.mangapark.stub.ParkStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Radio detail: SeiyuRadioDetailPresenter -> RadioRepository -> gRPC -> the stub server. */
@RunWith(RobolectricTestRunner::class)
class SeiyuRadioDetailPresenterTest {
    /**
     * Each test instance has its own server and client, and both are closed in tearDown.
     */
    private val server = ParkStubServer().start()
    private val client = ApiClient(server.address)
    /**
     * The repository gets a DeviceRepository built on the same client and on its own preferences
     * file.
     */
    private val repository = RadioRepository(
        client,
        DeviceRepository(client, RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE), "1.0")
    )
    private val view = RecordingView()
    private val presenter = SeiyuRadioDetailPresenter(view, repository)

    @Before
    fun load() {
        presenter.loadContent(501, TitleGenre.RADIO)
        awaitData()
    }

    @After
    fun tearDown() {
        client.shutdown()
        server.close()
    }

    private fun awaitData(): SeiyuRadioDetailViewData {
        // A delivery counts as new only if it lands after this size was taken, so data from an
        // earlier load is never returned again.
        val before = view.shown.size
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view.shown.size > before) return view.shown.last()
            // An error from the presenter ends the wait at once by throwing it.
            view.error?.let { throw it }
            Thread.sleep(25)
        }
        throw AssertionError("no detail within 10 s")
    }

    /**
     * Looks the episode up in the latest delivery. first throws if that id is not listed.
     */
    private fun episode(id: Int) = view.shown.last().detail.chapters.first { it.id == id }

    /**
     * blockingGet holds the test thread until the server answers, and it rethrows a failed call as
     * an exception.
     */
    private fun buy(id: Int) = repository.play(id, isPurchase = true).blockingGet()

    @Test
    fun detailListsEpisodesAndFreeOneOpensThePlayer() {
        val data = view.shown.last()
        assertTrue(data is SeiyuRadioDetailViewData.RadioViewData)
        assertEquals(listOf("第1回", "第2回", "第3回"), data.detail.chapters.map { it.name })
        // Loading has been switched off by the time the data is shown.
        assertEquals(false, view.loading)
        // The free episode 5011 opens the player directly, without a purchase dialog.
        presenter.onChapterClicked(episode(5011))
        assertEquals(listOf(5011), view.opened)
    }

    @Test
    fun buyingWithEnoughCoinsMakesTheEpisodePlayable() {
        presenter.onChapterClicked(episode(5012))
        // The paid episode 5012 asks first, and the dialog receives the balance Coin(30, 20, 500).
        assertEquals(5012, view.purchaseAsked?.id)
        assertEquals(Coin(30, 20, 500), view.purchaseCoin)

        // Buying drops the third value from 500 to 490.
        assertEquals(490, buy(5012).coin.paid)
        presenter.reload()
        val data = awaitData()
        // After the reload the balance reads Coin(30, 0, 490), and the bought episode now opens
        // the player.
        assertEquals(Coin(30, 0, 490), data.balance)
        presenter.onChapterClicked(episode(5012))
        assertEquals(listOf(5012), view.opened)
    }

    @Test
    fun tooFewCoinsRefusesAndKeepsTheBalance() {
        // With the loaded balance, episode 5013 is marked LACK.
        assertEquals(Chapter.CoinPurchaseState.LACK, episode(5013).getBonusPurchaseState(view.shown.last().balance))
        // The server refuses that purchase with FAILED_PRECONDITION.
        val refused = runCatching { buy(5013) }.exceptionOrNull() as StatusRuntimeException
        assertEquals(Status.Code.FAILED_PRECONDITION, refused.status.code)
        // Playing 5012 without buying it first is refused with PERMISSION_DENIED.
        val notBought = runCatching { repository.play(5012, isPurchase = false).blockingGet() }.exceptionOrNull()
        assertEquals(Status.Code.PERMISSION_DENIED, (notBought as StatusRuntimeException).status.code)

        presenter.reload()
        val data = awaitData()
        // The refused calls left the balance at Coin(30, 20, 500).
        assertEquals(Coin(30, 20, 500), data.balance)
        presenter.onChapterClicked(episode(5013))
        // Clicking the episode that cannot be afforded opens no player.
        assertTrue(view.opened.isEmpty())
    }

    @Test
    fun unknownTitleShowsTheError() {
        // Title 999 makes the server answer NOT_FOUND, which reaches the view through showError.
        presenter.loadContent(999, TitleGenre.RADIO)
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            view.error?.let {
                assertEquals(Status.Code.NOT_FOUND, it.status.code)
                return
            }
            Thread.sleep(25)
        }
        throw AssertionError("no error within 10 s")
    }

    /**
     * Records only the calls these tests check. The other callbacks are left empty.
     */
    private class RecordingView : SeiyuRadioDetailView {
        val shown = mutableListOf<SeiyuRadioDetailViewData>()
        val opened = mutableListOf<Int>()
        /**
         * Stays null until the presenter first calls setLoading.
         */
        var loading: Boolean? = null
        var error: StatusRuntimeException? = null
        var purchaseAsked: Chapter? = null
        var purchaseCoin: Coin? = null

        override fun setLoading(isLoading: Boolean) { loading = isLoading }
        override fun onContentReady() {}
        override fun onErrorDismissed() {}
        override fun showViewData(viewData: SeiyuRadioDetailViewData) { shown += viewData }
        override fun showError(error: StatusRuntimeException) { this.error = error }
        override fun showPurchaseDialog(chapter: Chapter, coin: Coin, item: BillingItem?) {
            purchaseAsked = chapter
            purchaseCoin = coin
        }
        override fun openPlayer(chapterId: Int, isFree: Boolean, isPurchase: Boolean, autoPlay: Boolean) { opened += chapterId }
        override fun openSkyflag() {}
    }
}
