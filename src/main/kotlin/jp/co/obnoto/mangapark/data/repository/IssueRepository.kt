/*
 * Calls the issue gRPC service: the list by title id, and the detail and purchase by issue id.
 * Each call runs on a new stub whose deadline starts at that call. Responses are returned as the
 * protobuf messages.
 */
package jp.co.obnoto.mangapark.data.repository

import app.api.proto.issue.IssueDetailRequest
import app.api.proto.issue.IssueDetailResponse
import app.api.proto.issue.IssueListRequest
import app.api.proto.issue.IssueListResponse
import app.api.proto.issue.IssueServiceGrpc
import app.api.proto.issue.PurchaseIssueRequest
import app.api.proto.issue.PurchaseIssueResponse
import jp.co.obnoto.mangapark.data.api.ApiClient

/** Magazine issues: a magazine's list, an issue's page and buying it with coins. Blocking; failures throw StatusRuntimeException. */
class IssueRepository(private val apiClient: ApiClient) {
    private fun stub() = IssueServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    fun list(titleId: Int): IssueListResponse =
        stub().getIssueList(IssueListRequest.newBuilder().setTitleId(titleId).build())

    fun detail(issueId: Int): IssueDetailResponse =
        stub().getIssueDetail(IssueDetailRequest.newBuilder().setIssueId(issueId).build())

    /**
     * The purchase is made on the server. A failure reported as a gRPC status throws
     * StatusRuntimeException; otherwise the answer is returned unread.
     */
    fun purchase(issueId: Int): PurchaseIssueResponse =
        stub().purchaseIssue(PurchaseIssueRequest.newBuilder().setIssueId(issueId).build())
}
