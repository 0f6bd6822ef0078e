/*
 * Tests the confirmation before coins are spent in two layers: CoinBalanceState.from on its own,
 * and the view model end to end. The pure checks show which coin kinds each access level counts
 * and the shortfall reported. The end-to-end path starts a local gRPC server answering only the
 * balance call. It then starts the consume, polls the main looper until the balance arrives,
 * confirms, and reads what the callback got and which actions were posted. Each confirm stores its
 * server and client in fields so tearDown can close them, even between two confirms in one test.
 */
package jp.co.obnoto.mangapark.ui.common

import android.os.Looper
import coin.GetCoinUseCase
import coin.CoinBalanceState
import io.grpc.stub.StreamObserver
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.TimeSaleDefaults
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.toChapter
import api.proto.model.ProtoChapter
import io.grpc.Server
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import java.net.InetSocketAddress
import jp.co.obnoto.mangapark.core.common.SpecialEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import proto.api.park.CoinRequest
import proto.api.park.TopShellServiceGrpc
import tracking.Tracker

/** The confirmation before coins are spent: the balance rule and what the dialog asks for. */
@RunWith(RobolectricTestRunner::class)
class CoinConsumeConfirmViewModelTest {
    /**
     * Set by confirm; null while no confirm has run, so tearDown does nothing in the pure tests.
     */
    private var client: ApiClient? = null
    private var server: Server? = null

    @After
    fun tearDown() {
        client?.shutdown()
        server?.shutdownNow()
    }

    /**
     * The free price and the coin price get the same value, so the expected numbers hold whichever
     * price a rule reads.
     */
    private fun chapter(consumeType: Chapter.AccessLevel, price: Int) = Chapter(
        id = 103, name = "第3話", freePrice = price, coinPrice = price, consumeType = consumeType,
        titleGenre = TitleGenre.MANGA, isBoughtWithCoin = false, timeSale = TimeSaleDefaults.create()
    )

    /**
     * Only the chapter varies; the other request arguments are fixed.
     */
    private fun request(chapter: Chapter) =
        CoinConsumeConfirmRequest.Manga(chapter, null, null, true, 1, Tracker.Source.MANGA_CHAPTER_VIEWER, "ぼくらの放課後")

    @Test
    fun theBalanceCountsOnlyTheCoinsTheChapterMaySpend() {
        val coin = Coin(free = 50, bonus = 20, paid = 10)
        // Against free 50, bonus 20, paid 10: PAID_ONLY at 30 counts only the 10 paid and is short
        // 20. EVENT_COIN at 30 is met by bonus 20 plus paid 10. POINT at 60 is short 10, so only
        // the 50 free coins count there.
        assertEquals(CoinBalanceState.Insufficient(coin, 20), CoinBalanceState.from(request(chapter(Chapter.AccessLevel.PAID_ONLY, 30)), coin))
        assertEquals(CoinBalanceState.Sufficient(coin, 30), CoinBalanceState.from(request(chapter(Chapter.AccessLevel.EVENT_COIN, 30)), coin))
        assertEquals(CoinBalanceState.Insufficient(coin, 10), CoinBalanceState.from(request(chapter(Chapter.AccessLevel.POINT, 60)), coin))
    }

    @Test
    fun aVolumeIsCheckedAtItsCoinPriceAgainstTheCoinsItsPurchaseTypeSpends() {
        // A volume as the back end sends it: no consume type, a coin price bought with paid coins, no time sale.
        val volume = ProtoChapter.newBuilder().setId(5001).setConsumeType(ProtoChapter.ConsumeType.NOT_AVAILABLE)
            .setPurchaseType(ProtoChapter.PurchaseType.PAID_ONLY_P).setCoinPrice(380).setIsBoughtWithCoin(true).build().toChapter()
        // The volume spends paid coins only, so 500 free and 500 bonus do not count, and paid 100
        // against 380 is short 280.
        val few = Coin(free = 500, bonus = 500, paid = 100)
        assertEquals(CoinBalanceState.Insufficient(few, 280), CoinBalanceState.from(CoinConsumeConfirmRequest.Comic(volume, null), few))
        val enough = Coin(free = 0, bonus = 0, paid = 380)
        // A magazine request is checked the same way as a comic one; paid 380 exactly covers the
        // price.
        assertEquals(CoinBalanceState.Sufficient(enough, 380), CoinBalanceState.from(CoinConsumeConfirmRequest.Magazine(volume, null), enough))
    }

    /**
     * Confirms [chapter] against a balance call answering [coin] (the back end's balance call is
     * the top shell's; this test serves only it); returns the chapters spent on and the actions.
     */
    private fun confirm(chapter: Chapter, coin: Coin): Pair<List<Int>, List<CoinConsumeConfirmAction>> {
        val balance = object : TopShellServiceGrpc.TopShellServiceImplBase() {
            override fun getCoin(request: CoinRequest, observer: StreamObserver<proto.api.park.Coin>) {
                observer.onNext(proto.api.park.Coin.newBuilder().setFree(coin.free).setBonus(coin.bonus).setPaid(coin.paid).build())
                observer.onCompleted()
            }
        }
        // Port 0 lets the system choose a free port; the client then connects to the port actually
        // bound.
        val started = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", 0)).addService(balance).build().start()
        server = started
        val viewModel = CoinConsumeConfirmViewModel(GetCoinUseCase(ApiClient("127.0.0.1:${started.port}").also { client = it }), Tracker())
        val consumed = mutableListOf<Int>()
        // Actions arrive wrapped in SpecialEvent; peekContent reads them without marking them
        // handled.
        val actions = mutableListOf<SpecialEvent<CoinConsumeConfirmAction>>()
        // observeForever needs no lifecycle owner, so every posted action is recorded.
        viewModel.actionsLiveData.observeForever { actions += it }
        viewModel.startConsume(request(chapter), object : CoinConsumeConfirmCallback {
            override fun onConsume(chapterId: Int) { consumed += chapterId }
            override fun onRead(chapterId: Int) {}
            override fun onWatchMovieReward(chapterId: Int) {}
            override fun onComicOrMagazineOption() {}
            override fun onSakiyomiOption() {}
            override fun onPremiumOption() {}
        })
        // Up to 400 rounds 25 ms apart, about ten seconds. Each round idles the main looper so
        // results posted from the gRPC thread are delivered, and stops as soon as a balance value
        // is set.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (viewModel.coinBalanceLiveData.value != null) return@repeat
            Thread.sleep(25)
        }
        // Confirming only after the balance is known means the decision is made against the served
        // balance.
        viewModel.onConfirm()
        shadowOf(Looper.getMainLooper()).idle()
        return consumed to actions.map { it.peekContent() }
    }

    @Test
    fun confirmingSpendsWhenTheBalanceCoversThePriceAndReportsTheShortageOtherwise() {
        // Paid 100 covers 30, so chapter 103 is consumed and the only action is Dismiss.
        val (spent, actions) = confirm(chapter(Chapter.AccessLevel.PAID_ONLY, 30), Coin(0, 20, 100))
        assertEquals(listOf(103), spent)
        assertEquals(listOf<CoinConsumeConfirmAction>(CoinConsumeConfirmAction.Dismiss), actions)

        // Closes the first server and client before confirm replaces the fields; the @After call
        // then closes the second pair.
        tearDown()
        // Paid 10 against 30 is short 20; the bonus 20 is not counted for PAID_ONLY, and nothing
        // is consumed.
        val (none, shortage) = confirm(chapter(Chapter.AccessLevel.PAID_ONLY, 30), Coin(0, 20, 10))
        assertTrue(none.isEmpty())
        assertEquals(listOf<CoinConsumeConfirmAction>(CoinConsumeConfirmAction.InsufficientCoin(20)), shortage)
    }
}
