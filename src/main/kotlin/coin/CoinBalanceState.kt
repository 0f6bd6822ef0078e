package coin

import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmRequest

/** Whether the balance pays for the chapter a confirm dialog asks about (Chapter's purchase rules). */
sealed class CoinBalanceState {
    abstract val coin: Coin

    data class Sufficient(override val coin: Coin, val price: Int) : CoinBalanceState()

    data class Insufficient(override val coin: Coin, val shortage: Int) : CoinBalanceState()

    companion object {
        private val CoinConsumeConfirmRequest.isVolume
            get() = this is CoinConsumeConfirmRequest.Comic || this is CoinConsumeConfirmRequest.Magazine

        /** The price the chapter is bought with: a volume's or issue's coinPrice (Chapter.getBonusPurchaseState), else its freePrice. */
        fun price(request: CoinConsumeConfirmRequest) = if (request.isVolume) request.chapter.coinPrice else request.chapter.freePrice

        fun from(request: CoinConsumeConfirmRequest, coin: Coin): CoinBalanceState {
            val chapter = request.chapter
            val state = if (request.isVolume) chapter.getBonusPurchaseState(coin) else chapter.getFreePurchaseState(coin)
            if (state != Chapter.CoinPurchaseState.LACK) {
                return Sufficient(coin, price(request))
            }
            // The coins the chapter's kind may spend (see Chapter.getBonusPurchaseState and getFreePurchaseState).
            val spendable = when {
                request.isVolume -> if (chapter.purchaseType == Chapter.PurchaseType.EVENT_POINT_P) coin.bonus + coin.paid else coin.paid
                chapter.consumeType == Chapter.AccessLevel.POINT -> maxOf(coin.free, coin.bonus + coin.paid)
                chapter.consumeType == Chapter.AccessLevel.EVENT_COIN -> coin.bonus + coin.paid
                else -> coin.paid
            }
            return Insufficient(coin, price(request) - spendable)
        }
    }
}
