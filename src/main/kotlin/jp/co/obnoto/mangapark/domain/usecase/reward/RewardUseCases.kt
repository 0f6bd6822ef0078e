/*
 * Both use cases run a blocking BillingRepository call inside apiCall, off the main thread, and
 * map the answer into RewardItem. A gRPC status error becomes a Result.Failure carrying its
 * ApiError.
 */
package jp.co.obnoto.mangapark.domain.usecase.reward

import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.model.RewardItem
import jp.co.obnoto.mangapark.data.model.view.RewardTopData
import jp.co.obnoto.mangapark.data.repository.BillingRepository
import jp.co.obnoto.mangapark.domain.usecase.volume.apiCall

/** The rewards on offer. */
class GetRewardTopUseCase(private val repository: BillingRepository) {
    /**
     * The rewards keep the answer's order.
     */
    suspend fun execute(): Result<RewardTopData> =
        apiCall { RewardTopData(repository.rewardTop().rewardsList.map { RewardItem.from(it) }) }
}

/** Receives a reward: the server grants it by its own rules (each reward once) and answers it. */
class GetRewardUseCase(private val repository: BillingRepository) {
    /**
     * The returned item comes from the server's answer, not from the request.
     */
    suspend fun execute(rewardId: Int): Result<RewardItem> =
        apiCall { RewardItem.from(repository.receiveReward(rewardId).reward) }
}
