/*
 * Two coroutine use cases over IssueRepository, each run inside apiCall, which yields a Result.
 * One maps an issue's detail through IssueDetailResponse.from; the other buys an issue and turns
 * the issue in the answer into a Chapter with toChapter.
 */
package jp.co.obnoto.mangapark.core.usecase.issue

import jp.co.obnoto.mangapark.core.common.Result
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.response.issue.IssueDetailResponse
import jp.co.obnoto.mangapark.data.model.toChapter
import jp.co.obnoto.mangapark.data.repository.IssueRepository
import jp.co.obnoto.mangapark.domain.usecase.volume.apiCall

class GetIssueUseCase(private val repository: IssueRepository) {
    suspend fun execute(issueId: Int): Result<IssueDetailResponse> =
        apiCall { IssueDetailResponse.from(repository.detail(issueId)) }
}

/** Buys an issue with coins; the server checks the balance and answers the bought issue. */
class PurchaseIssueUseCase(private val repository: IssueRepository) {
    suspend fun execute(issueId: Int): Result<Chapter> =
        apiCall { repository.purchase(issueId).issue.toChapter() }
}
