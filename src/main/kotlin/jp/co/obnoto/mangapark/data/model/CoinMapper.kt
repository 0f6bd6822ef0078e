/*
 * Copies free, bonus and paid into Coin in that order; toModel only forwards.
 */
package jp.co.obnoto.mangapark.data.model

/** The API's coin balance as the app's Coin. */
object CoinMapper {
    fun map(coin: proto.api.park.Coin) = Coin(coin.free, coin.bonus, coin.paid)

    fun toModel(coin: proto.api.park.Coin) = map(coin)
}
