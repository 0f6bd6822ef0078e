package reward

import io.reactivex.Single
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.CoinMapper
import jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
import jp.co.obnoto.mangapark.util.movie_reward.MovieRewardManager
import proto.api.park.MovieReward
import proto.api.park.ParkResponse

/**
 * Claims the reward of a watched movie (clusters §27: one home for the GetRewardUseCase names):
 * with no earned reward the result is Pending; otherwise the back end grants or rejects it.
 */
class GetRewardUseCase(private val repository: LegacyMangaRepository) {

    fun execute(manager: MovieRewardManager): Single<RewardResult> {
        if (!manager.isRewardAvailable()) return Single.just(RewardResult.Pending)
        return repository.sendDidFinishMovieReward(MovieReward.MovieRewardStatus.VIEWED)
            .doOnSuccess { manager.resetRepository() }
            .map { response ->
                when (response.rewardResult) {
                    ParkResponse.RewardResult.GRANTED ->
                        RewardResult.Granted(CoinMapper.map(response.coin))
                    ParkResponse.RewardResult.PENDING -> RewardResult.Pending
                    else -> RewardResult.Rejected
                }
            }
    }

    sealed class RewardResult {
        data class Granted(val coin: Coin) : RewardResult()
        object Pending : RewardResult()
        object Rejected : RewardResult()
    }
}
