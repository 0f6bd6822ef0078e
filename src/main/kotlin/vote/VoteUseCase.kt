/*
 * Sends a chapter vote through apiResult and returns the repository's integer, or a Failure for a
 * gRPC status error.
 */
package vote

import jp.co.obnoto.mangapark.data.repository.NovelRepository
import usecase.apiResult
import jp.co.obnoto.mangapark.core.common.ApiResult
import javax.inject.Inject

/** A vote for a novel chapter (one a chapter); the answer is its vote count. */
class VoteUseCase @Inject constructor(private val repository: NovelRepository) {
    suspend fun vote(chapterId: Int): ApiResult<Int> = apiResult { repository.vote(chapterId) }
}
