/*
 * Lists a magazine title's issues inside apiCall, which moves the blocking call to Dispatchers.IO
 * and turns a gRPC status error into a Failure.
 */
package jp.co.obnoto.mangapark.domain.usecase.magazine

import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.model.response.issue.IssueListResponse
import jp.co.obnoto.mangapark.data.repository.IssueRepository
import jp.co.obnoto.mangapark.domain.usecase.volume.apiCall

/** A magazine title's issues (the issue list's page is the title id). */
class GetMagazineIndexUseCase(private val repository: IssueRepository) {
    suspend fun execute(titleId: Int): Result<IssueListResponse> =
        apiCall { IssueListResponse.from(repository.list(titleId)) }
}
