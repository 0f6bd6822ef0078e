package coin

import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Coin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import proto.api.park.CoinRequest
import proto.api.park.TopShellServiceGrpc

/** The coin balance; blocking. */
class GetCoinUseCase(private val apiClient: ApiClient) {

    /** The same call off the main thread, for coroutine callers (the tutorial's intro page). */
    suspend operator fun invoke(): Result<Coin> = withContext(Dispatchers.IO) { execute() }

    fun execute(): Result<Coin> = try {
        val coin = TopShellServiceGrpc.newBlockingStub(apiClient.channel)
            .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .getCoin(CoinRequest.getDefaultInstance())
        Result.Success(Coin(coin.free, coin.bonus, coin.paid))
    } catch (e: StatusRuntimeException) {
        Result.Failure(ApiError.from(e))
    }
}
