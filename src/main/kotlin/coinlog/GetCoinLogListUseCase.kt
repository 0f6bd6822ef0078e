package coinlog

import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.model.CoinLog
import jp.co.obnoto.mangapark.data.repository.BillingRepository
import jp.co.obnoto.mangapark.domain.usecase.volume.apiCall

/** The account's coin movements, newest first as the server lists them. */
class GetCoinLogListUseCase(private val repository: BillingRepository) {

    data class CoinLogList(val coinLogs: List<CoinLog>)

    suspend fun execute(): Result<CoinLogList> = apiCall {
        CoinLogList(repository.coinLog().coinLogsList.map { CoinLog(it.bonus, it.premium, it.date) })
    }
}
