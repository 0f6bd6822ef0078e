/*
 * Pins down the rules Chapter derives from its fields: which access state wins when several could
 * apply, how a balance maps to a purchase state for coin and free pricing, how a proto chapter
 * maps to the model, and that parcelling reads back every byte written. Every case goes through
 * one helper whose defaults are an unlocked rental-point chapter with no expiry, zero prices and
 * the default time sale. Each case overrides only the fields its rule reads. Coin arguments are
 * positional in the order free, bonus, paid.
 */
package jp.co.obnoto.mangapark.data.model

import android.os.Parcel
import api.proto.model.ProtoChapter
import api.proto.model.ProtoTimeSale
import api.proto.model.ProtoTitleGenre
import jp.co.obnoto.mangapark.data.model.Chapter.AccessState
import jp.co.obnoto.mangapark.data.model.Chapter.ChapterConsumeType
import jp.co.obnoto.mangapark.data.model.Chapter.CoinPurchaseState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChapterTest {

    /**
     * Epoch seconds, the unit expireTime is compared in below.
     */
    private val now = System.currentTimeMillis() / 1000

    private fun chapter(
        consume: ChapterConsumeType = ChapterConsumeType.RENTAL_POINT,
        isLocked: Boolean = false,
        expireTime: Long = 0L,
        purchaseType: Chapter.PurchaseType = Chapter.PurchaseType.NONE,
        consumeType: Chapter.AccessLevel = Chapter.AccessLevel.NONE,
        coinPrice: Int = 0,
        freePrice: Int = 0,
        isBoughtWithCoin: Boolean = false,
        timeSale: TimeSale = TimeSaleDefaults.create()
    ) = Chapter(
        id = 7, name = "第1話", consumeType = consumeType, freePrice = freePrice, purchaseType = purchaseType,
        coinPrice = coinPrice, isLocked = isLocked, expireTime = expireTime, chapterConsumeType = consume,
        isBoughtWithCoin = isBoughtWithCoin, timeSale = timeSale
    )

    @Test
    fun accessStateTakesTheFirstMatchingRule() {
        // A FREE chapter stays FREE even when locked, so the free check comes before the lock; a
        // locked chapter of any other kind counts as purchased.
        assertEquals(AccessState.FREE, chapter(ChapterConsumeType.FREE, isLocked = true).accessState)
        assertEquals(AccessState.PURCHASED, chapter(isLocked = true).accessState)
        // An expiry a minute past gives YOMIKAESHI and one an hour ahead gives RENTAL, so the
        // expiry is weighed before the consume type of the remaining cases.
        assertEquals(AccessState.YOMIKAESHI, chapter(expireTime = now - 60).accessState)
        assertEquals(AccessState.RENTAL, chapter(expireTime = now + 3600).accessState)
        assertEquals(AccessState.RENTAL_PURCHASE, chapter(ChapterConsumeType.RENTAL_PAID_ONLY_PURCHASE).accessState)
        assertEquals(AccessState.PURCHASE_ONLY, chapter(ChapterConsumeType.PURCHASE).accessState)
        assertEquals(AccessState.NOT_AVAILABLE, chapter(ChapterConsumeType.NOT_AVAILABLE).accessState)
    }

    @Test
    fun bonusPurchaseSpendsBonusOnlyForEventPointChapters() {
        // At a price of 50: bonus 50 alone gives BONUS; bonus 20 plus paid 40 makes 60 and gives
        // BONUS_COIN; paid 50 alone gives COIN; 20 plus 20 makes only 40 and gives LACK.
        val eventPoint = chapter(purchaseType = Chapter.PurchaseType.EVENT_POINT_P, coinPrice = 50)
        assertEquals(CoinPurchaseState.BONUS, eventPoint.getBonusPurchaseState(Coin(0, 50, 0)))
        assertEquals(CoinPurchaseState.BONUS_COIN, eventPoint.getBonusPurchaseState(Coin(0, 20, 40)))
        assertEquals(CoinPurchaseState.COIN, eventPoint.getBonusPurchaseState(Coin(0, 0, 50)))
        assertEquals(CoinPurchaseState.LACK, eventPoint.getBonusPurchaseState(Coin(0, 20, 20)))

        // For a PAID_ONLY_P chapter bonus coins are not counted, so 100 bonus does not help and
        // paid 40 is short of 50.
        val paidOnly = chapter(purchaseType = Chapter.PurchaseType.PAID_ONLY_P, coinPrice = 50)
        assertEquals(CoinPurchaseState.LACK, paidOnly.getBonusPurchaseState(Coin(0, 100, 40)))

        // Forty percent off an original 100 is 60, the same as the coin price; 70 paid covers it
        // and 59 falls one coin short.
        val onSale = chapter(purchaseType = Chapter.PurchaseType.PAID_ONLY_P, coinPrice = 60,
            isBoughtWithCoin = true, timeSale = TimeSale(40, 100, 0L))
        assertEquals(CoinPurchaseState.COIN, onSale.getBonusPurchaseState(Coin(0, 0, 70)))
        assertEquals(CoinPurchaseState.LACK, onSale.getBonusPurchaseState(Coin(0, 0, 59)))
    }

    @Test
    fun freePurchaseNeverAddsFreeCoinsToOtherBalances() {
        // With a free price of 40, the free coins must cover it alone. Free 30 with paid 20 is
        // LACK even though together they make 50. Free 30 falls short, but bonus 10 plus paid 30
        // makes 40, giving BONUS_COIN.
        val point = chapter(consumeType = Chapter.AccessLevel.POINT, freePrice = 40)
        assertEquals(CoinPurchaseState.FREE, point.getFreePurchaseState(Coin(40, 0, 0)))
        assertEquals(CoinPurchaseState.LACK, point.getFreePurchaseState(Coin(30, 0, 20)))
        assertEquals(CoinPurchaseState.BONUS_COIN, point.getFreePurchaseState(Coin(30, 10, 30)))
        // A FREE access level needs no coins, so even an empty balance yields NONE rather than
        // LACK.
        assertEquals(CoinPurchaseState.NONE, chapter(consumeType = Chapter.AccessLevel.FREE).getFreePurchaseState(Coin(0, 0, 0)))
    }

    @Test
    fun aProtoChapterMapsItsKindsAndTimeSale() {
        // An EVENT_POINT consume type with an EVENT_POINT_P purchase type must become the
        // EVENT_COIN access level and the RENTAL_EVENT_POINT_PURCHASE chapter consume type.
        val proto = ProtoChapter.newBuilder()
            .setId(12).setName("第2話").setSubName("前編")
            .setConsumeType(ProtoChapter.ConsumeType.EVENT_POINT)
            .setPurchaseType(ProtoChapter.PurchaseType.EVENT_POINT_P)
            .setGenre(ProtoTitleGenre.GENRE_COMIC)
            .setTimeSale(ProtoTimeSale.newBuilder().setDiscountPercentage(30).setOriginalPaidCoin(100).setTimeLimit(99L))
            .build()

        val chapter = Chapter.fromProtoChapter(proto)

        // The full name joins the name and the sub-name with two spaces.
        assertEquals("第2話  前編", chapter.fullName)
        assertEquals(Chapter.AccessLevel.EVENT_COIN, chapter.consumeType)
        assertEquals(Chapter.PurchaseType.EVENT_POINT_P, chapter.purchaseType)
        assertEquals(ChapterConsumeType.RENTAL_EVENT_POINT_PURCHASE, chapter.chapterConsumeType)
        assertEquals(TitleGenre.COMIC, chapter.titleGenre)
        assertEquals(TimeSale(30, 100, 99L), chapter.timeSale)
        // A proto with no time sale set must map, through the toChapter extension, to the same
        // default time sale the helpers use.
        assertEquals(TimeSaleDefaults.create(), ProtoChapter.getDefaultInstance().toChapter().timeSale)
    }

    @Test
    fun aChapterSurvivesAParcelWithItsTimeSaleLast() {
        // Non-default values are chosen for every field checked below, so a field read back in the
        // wrong slot would not match by chance.
        val original = chapter(ChapterConsumeType.RENTAL_EVENT_POINT, consumeType = Chapter.AccessLevel.POINT,
            purchaseType = Chapter.PurchaseType.EVENT_POINT_P, coinPrice = 30, isBoughtWithCoin = true,
            timeSale = TimeSale(20, 40, 1234L))
        val parcel = Parcel.obtain()
        original.writeToParcel(parcel, 0)
        // Reading starts at the cursor, which the write left at the end, so it is rewound first.
        parcel.setDataPosition(0)

        val copy = Chapter.CREATOR.createFromParcel(parcel)

        assertEquals(original.id, copy.id)
        assertEquals(original.consumeType, copy.consumeType)
        assertEquals(original.chapterConsumeType, copy.chapterConsumeType)
        assertEquals(original.isBoughtWithCoin, copy.isBoughtWithCoin)
        assertEquals(original.timeSale, copy.timeSale)
        // No bytes may be left unread; a creator that skipped the trailing time sale would leave
        // some here.
        assertEquals(0, parcel.dataAvail())
    }
}
