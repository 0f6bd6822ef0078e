/*
 * apiCall is the shared bridge for the coroutine use cases: it runs a blocking call on
 * Dispatchers.IO and wraps the outcome in Result. The volume use cases here each make one
 * VolumeRepository call and convert the answer inside that block.
 */
package jp.co.obnoto.mangapark.domain.usecase.volume

import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.remote.response.VolumeDetailUiState
import jp.co.obnoto.mangapark.data.model.remote.volume.VolumeIndexResponse2
import jp.co.obnoto.mangapark.data.model.toChapter
import jp.co.obnoto.mangapark.data.repository.VolumeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs a blocking API call off the main thread; a failed call becomes a Failure with its ApiError. */
internal suspend fun <T> apiCall(call: () -> T): Result<T> = withContext(Dispatchers.IO) {
    try {
        Result.Success(call())
    } catch (e: StatusRuntimeException) {
        // Only status errors become a Failure. Other exceptions, cancellation included, propagate.
        Result.Failure(ApiError.from(e))
    }
}

class GetVolumeIndexUseCase(private val repository: VolumeRepository) {
    suspend fun execute(titleId: Int): Result<VolumeIndexResponse2> =
        apiCall { VolumeIndexResponse2.from(repository.index(titleId)) }
}

class GetVolumeUseCase(private val repository: VolumeRepository) {
    suspend fun execute(volumeId: Int): Result<VolumeDetailUiState> =
        apiCall { VolumeDetailUiState.from(repository.detail(volumeId)) }
}

/** Buys a volume with coins; the server checks the balance and answers the bought volume and the balance left. */
class PurchaseVolumeUseCase(private val repository: VolumeRepository) {
    /**
     * Nothing is worked out locally: the purchased volume and the new free, bonus and paid coin
     * counts all come straight from the purchase answer.
     */
    suspend fun execute(volumeId: Int): Result<Pair<Chapter, Coin>> =
        apiCall { repository.purchase(volumeId).run { volume.toChapter() to Coin(coin.free, coin.bonus, coin.paid) } }
}
