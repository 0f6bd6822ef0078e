package jp.co.obnoto.mangapark.stub

import api.proto.radio2.ChapterComment
import api.proto.radio2.ChapterCommentActionRequest
import api.proto.radio2.ChapterCommentActionResponse
import api.proto.radio2.ChapterCommentListRequest
import api.proto.radio2.ChapterCommentListResponse
import api.proto.radio2.ChapterCommentPostRequest
import api.proto.radio2.ChapterCommentServiceGrpc
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver

/**
 * An episode's comments (the player's comment screen), kept in memory: the reader posts (1 to 200
 * characters), likes another's comment once, hides or reports one (it is then hidden for the reader).
 * Listed newest first (sort 0) or by likes (sort 1).
 */
class ChapterCommentService(private val start: StartService, private val clock: () -> Long = System::currentTimeMillis) {
    private class Entry(val id: Int, val chapterId: Int, val body: String, var likes: Int, var liked: Boolean,
                        val isSelf: Boolean, var hidden: Boolean, val createdAt: Long)

    private val comments = mutableListOf<Entry>()

    @Synchronized
    private fun list(request: ChapterCommentListRequest): ChapterCommentListResponse {
        val order = if (request.sort == 1) compareByDescending<Entry> { it.likes }.thenByDescending { it.id }
        else compareByDescending { it.id }
        return ChapterCommentListResponse.newBuilder()
            .addAllComments(comments.filter { it.chapterId == request.chapterId }.sortedWith(order).map {
                ChapterComment.newBuilder().setId(it.id).setUserName(if (it.isSelf) "あなた" else "リスナー")
                    .setBody(it.body).setLikeCount(it.likes).setIsSelf(it.isSelf).setIsHidden(it.hidden)
                    .setCreatedAt(it.createdAt).build()
            })
            .build()
    }

    @Synchronized
    private fun post(request: ChapterCommentPostRequest): ChapterCommentActionResponse {
        if (request.body.isBlank() || request.body.length > 200) {
            throw Status.INVALID_ARGUMENT.withDescription("コメントは1〜200文字です").asRuntimeException()
        }
        val id = (comments.maxOfOrNull { it.id } ?: 0) + 1
        comments += Entry(id, request.chapterId, request.body, 0, false, true, false, clock() / 1000)
        return ChapterCommentActionResponse.newBuilder().setCommentId(id).build()
    }

    @Synchronized
    private fun act(request: ChapterCommentActionRequest): ChapterCommentActionResponse {
        val comment = comments.firstOrNull { it.id == request.commentId }
            ?: throw Status.NOT_FOUND.withDescription("no comment ${request.commentId}").asRuntimeException()
        if (request.like) {
            if (comment.isSelf || comment.liked) throw Status.FAILED_PRECONDITION.withDescription("いいねできません").asRuntimeException()
            comment.liked = true
            comment.likes++
        } else {
            comment.hidden = true
        }
        return ChapterCommentActionResponse.newBuilder().setCommentId(comment.id).build()
    }

    fun service(): BindableService = object : ChapterCommentServiceGrpc.ChapterCommentServiceImplBase() {
        override fun list(request: ChapterCommentListRequest, observer: StreamObserver<ChapterCommentListResponse>) =
            start.answer(observer) { list(request) }

        override fun post(request: ChapterCommentPostRequest, observer: StreamObserver<ChapterCommentActionResponse>) =
            start.answer(observer) { post(request) }

        override fun act(request: ChapterCommentActionRequest, observer: StreamObserver<ChapterCommentActionResponse>) =
            start.answer(observer) { act(request) }
    }
}
