package coin

import entity.CoinPair
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.model.Coin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Reads the coin balance once per collection and emits it paired with the reading before; the
 * first reading of the process is paired with itself (no change to tell).
 */
class GetCoinPairUseCase(private val getCoinUseCase: GetCoinUseCase) {
    private var lastCoin: Coin? = null

    fun execute(): Flow<CoinPair> = flow {
        val result = getCoinUseCase()
        if (result is Result.Success) {
            val coin = result.value
            emit(CoinPair(lastCoin ?: coin, coin))
            lastCoin = coin
        }
    }
}
