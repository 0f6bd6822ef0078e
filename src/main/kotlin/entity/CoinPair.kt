package entity

import jp.co.obnoto.mangapark.data.model.Coin

/** Two readings of the coin balance, the earlier first. */
data class CoinPair(val before: Coin, val after: Coin) {
    fun coin(): CoinChange {
        val free = maxOf(0, after.free - before.free)
        val bonus = maxOf(0, after.bonus - before.bonus)
        val paid = maxOf(0, after.paid - before.paid)
        return if (free + bonus + paid == 0) CoinChange.None else CoinChange.Gained(free, bonus, paid)
    }

    fun isSame(other: CoinPair): Boolean = this == other
}
