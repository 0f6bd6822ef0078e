package hc

import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.ui.common.CoinConsumeConfirmRequest

/** Whether the balance pays for the chapter a confirm dialog asks about (Chapter's purchase rules). */
sealed class CoinBalanceState {
    abstract val coin: Coin

    data class Sufficient(override val coin: Coin, val price: Int) : CoinBalanceState()

    data class Insufficient(override val coin: Coin, val shortage: Int) : CoinBalanceState()

    companion object {
        fun from(request: CoinConsumeConfirmRequest, coin: Coin): CoinBalanceState {
            val chapter = request.chapter
            if (chapter.getFreePurchaseState(coin) != Chapter.CoinPurchaseState.LACK) {
                return Sufficient(coin, chapter.freePrice)
            }
            // The coins the chapter's kind may spend (see Chapter.getFreePurchaseState).
            val spendable = when (chapter.consumeType) {
                Chapter.AccessLevel.POINT -> maxOf(coin.free, coin.bonus + coin.paid)
                Chapter.AccessLevel.EVENT_COIN -> coin.bonus + coin.paid
                else -> coin.paid
            }
            return Insufficient(coin, chapter.freePrice - spendable)
        }
    }
}
