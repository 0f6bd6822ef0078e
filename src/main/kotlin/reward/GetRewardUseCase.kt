/*
 * Reports a viewed movie reward to the back end and maps its ParkResponse to a RewardResult. The
 * Rx form checks the manager first and resets its repository after a successful send. The suspend
 * form sends without that check and blocks an IO thread for the reply. It turns gRPC status errors
 * into ApiResultFailure.
 */
package reward

import io.grpc.StatusRuntimeException
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.CoinMapper
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardManager
import proto.api.park.MovieReward
import proto.api.park.ParkResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import jp.co.obnoto.mangapark.core.common.ApiResult

/**
 * Claims the reward of a watched movie:
 * with no earned reward the result is Pending; otherwise the back end grants or rejects it.
 */
class GetRewardUseCase(private val repository: LegacyMangaRepository) {

    fun execute(manager: MovieRewardManager): Single<RewardResult> {
        // When no reward is available, no request is sent and Pending is returned at once.
        if (!manager.isRewardAvailable()) return Single.just(RewardResult.Pending)
        // resetRepository runs only after the send succeeds and before mapping, so a failed send
        // does not reset it.
        return repository.sendDidFinishMovieReward(MovieReward.MovieRewardStatus.VIEWED)
            .doOnSuccess { manager.resetRepository() }
            .map(::toResult)
    }

    /** The title detail's form: the back end's verdict on a watched movie, off the main thread. */
    suspend fun execute(): ApiResult<RewardResult> = withContext(Dispatchers.IO) {
        // blockingGet rethrows the Single's error. Only StatusRuntimeException is caught here; any
        // other error propagates out of the coroutine.
        try {
            ApiResult.ApiResultSuccess(repository.sendDidFinishMovieReward(MovieReward.MovieRewardStatus.VIEWED).map(::toResult).blockingGet())
        } catch (e: StatusRuntimeException) {
            ApiResult.ApiResultFailure(ApiError.from(e))
        }
    }

    /**
     * Any result other than GRANTED or PENDING, including values not listed here, maps to
     * Rejected.
     */
    private fun toResult(response: ParkResponse): RewardResult = when (response.rewardResult) {
        ParkResponse.RewardResult.GRANTED -> RewardResult.Granted(CoinMapper.map(response.coin))
        ParkResponse.RewardResult.PENDING -> RewardResult.Pending
        else -> RewardResult.Rejected
    }

    /**
     * isRewardRequired is true for both Pending and Rejected.
     */
    sealed class RewardResult {
        /** Not granted: the chapter stays closed. */
        fun isRewardRequired() = this !is Granted

        data class Granted(val coin: Coin) : RewardResult()
        object Pending : RewardResult()
        object Rejected : RewardResult()
    }
}
