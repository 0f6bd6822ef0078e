package jp.co.obnoto.mangapark.data.model

/** One movement of the account's coins: bonus and paid (premium) amounts and its date in epoch seconds. */
data class CoinLog(val bonus: Int, val premium: Int, val date: Long)

/** The API's coin balance as the app's Coin. */
fun proto.api.park.Coin.map(): Coin = CoinMapper.map(this)
