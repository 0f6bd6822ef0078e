package jp.co.obnoto.mangapark.stub

import io.grpc.Status
import proto.api.park.Coin

/**
 * The one account's coins (free, bonus, paid), kept once for every service that shows or takes
 * them, so that what one screen spends shows on all. It starts from top.json's "coin".
 */
class Wallet(private var free: Int, private var bonus: Int, private var paid: Int) {
    constructor(start: TopData.CoinData) : this(start.free, start.bonus, start.paid)

    /** A change of the bonus and paid coins (negative when spent), in epoch seconds; the coin log shows them. */
    data class Movement(val bonus: Int, val paid: Int, val date: Long)

    private val movements = mutableListOf<Movement>()

    @Synchronized
    fun movements(): List<Movement> = movements.toList()

    @Synchronized
    fun coin(): Coin = Coin.newBuilder().setFree(free).setBonus(bonus).setPaid(paid).build()

    /** Takes [price] in paid coins, or with [bonusFirst] bonus coins first; FAILED_PRECONDITION when short. */
    @Synchronized
    fun spend(price: Int, bonusFirst: Boolean) {
        val fromBonus = if (bonusFirst) minOf(bonus, price) else 0
        if (paid < price - fromBonus) throw Status.FAILED_PRECONDITION.withDescription(NOT_ENOUGH_COINS).asRuntimeException()
        bonus -= fromBonus
        paid -= price - fromBonus
        movements += Movement(-fromBonus, fromBonus - price, System.currentTimeMillis() / 1000)
    }

    @Synchronized
    fun addBonus(amount: Int) {
        bonus += amount
        movements += Movement(amount, 0, System.currentTimeMillis() / 1000)
    }

    companion object {
        const val NOT_ENOUGH_COINS = "コインが足りません"
    }
}
