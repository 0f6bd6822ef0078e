/*
 * Receives a challenge's incentive through the repository, off the main thread, and wraps the
 * answer as an ApiResult.
 */
package jp.co.obnoto.mangapark.ui.challenge.list

import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.repository.ChallengeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import jp.co.obnoto.mangapark.core.common.ApiResult

/** Receives a done challenge's incentive: the server adds its coins once and answers the challenge. */
class ReceiveChallengeIncentiveUseCase(private val repository: ChallengeRepository) {
    suspend fun execute(challengeId: Int): ApiResult<Challenge> = withContext(Dispatchers.IO) {
        try {
            ApiResult.ApiResultSuccess(Challenge.create(repository.receiveIncentive(challengeId)))
        } catch (e: io.grpc.StatusRuntimeException) {
            // A gRPC status failure becomes a failure result for the caller to show; other
            // exceptions are not caught.
            ApiResult.ApiResultFailure(ApiError.from(e))
        }
    }
}
