/*
 * Wraps the comment service's blocking gRPC calls in RxJava Singles: listing a title's comments,
 * posting one, and acting on one. Every call builds a new stub inside fromCallable, so nothing
 * runs until subscription. The four actions share act, which differs only in the action value it
 * sends.
 */
package jp.co.obnoto.mangapark.domain.repository

import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient
import proto.comment.model.CommentActionRequest
import proto.comment.model.CommentActionResponse
import proto.comment.model.CommentListRequest
import proto.comment.model.CommentListResponse
import proto.comment.model.CommentPostRequest
import proto.comment.model.CommentServiceGrpc
import proto.comment.model.CommentSort

/**
 * A title's comments. The legacy comment screen reads a failed call as the gRPC exception itself
 * (io.grpc.StatusRuntimeException), so errors are passed on as they come.
 */
class LegacyCommentRepository(private val apiClient: ApiClient) {

    /**
     * withDeadlineAfter fixes the deadline when the stub is made. Calling this per request, inside
     * the callable, starts the clock at subscription instead of when the repository was built.
     */
    private fun service() = CommentServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /**
     * The sort value is sent as given; the call fetches the list for the one title.
     */
    fun load(titleId: Int, sort: CommentSort.SortType): Single<CommentListResponse> = Single.fromCallable {
        service().list(CommentListRequest.newBuilder().setTitleId(titleId).setSort(sort).build())
    }

    fun add(titleId: Int, body: String): Single<CommentActionResponse> = Single.fromCallable {
        service().post(CommentPostRequest.newBuilder().setTitleId(titleId).setBody(body).build())
    }

    fun like(commentId: Int) = act(commentId, CommentActionRequest.Action.LIKE)

    /** Hides the comment from the reader ([ban]) or shows it again. */
    fun ban(commentId: Int, ban: Boolean) =
        act(commentId, if (ban) CommentActionRequest.Action.HIDE else CommentActionRequest.Action.SHOW)

    fun report(commentId: Int) = act(commentId, CommentActionRequest.Action.REPORT)

    fun delete(commentId: Int) = act(commentId, CommentActionRequest.Action.DELETE)

    /**
     * The blocking call runs on the subscribing thread, and a failure ends the Single with the
     * gRPC exception unchanged.
     */
    private fun act(commentId: Int, action: CommentActionRequest.Action): Single<CommentActionResponse> = Single.fromCallable {
        service().act(CommentActionRequest.newBuilder().setCommentId(commentId).setAction(action).build())
    }
}
