package jp.co.obnoto.mangapark.stub

import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import proto.comment.model.CommentActionRequest
import proto.comment.model.CommentActionResponse
import proto.comment.model.CommentItem
import proto.comment.model.CommentListRequest
import proto.comment.model.CommentListResponse
import proto.comment.model.CommentPostRequest
import proto.comment.model.CommentServiceGrpc
import proto.comment.model.CommentSort
import proto.common.model.ColorModel

/**
 * A title's comments (catalog.json's titles; the comments others wrote come from viewer.json): the reader
 * posts (1 to 200 characters, not twice within a minute), likes others' comments once, hides or
 * shows them, reports them (a reported comment is hidden for the reader) and deletes its own.
 * Listed newest first, or by likes.
 */
class CommentService(
    private val data: ViewerData,
    private val catalog: CatalogService,
    private val start: StartService,
    private val clock: () -> Long = System::currentTimeMillis
) {
    private class Entry(val id: Int, val titleId: Int, val userName: String, val body: String, var likes: Int,
                        var myLike: Boolean, val isMine: Boolean, var hidden: Boolean, val createdAt: Long)

    private val comments = data.comments.orEmpty().mapTo(mutableListOf()) {
        Entry(it.id, it.titleId, it.userName, it.body, it.likes, false, false, false, it.createdAt)
    }
    private var lastPost = Long.MIN_VALUE / 2

    private fun comment(id: Int) = comments.firstOrNull { it.id == id }
        ?: throw Status.NOT_FOUND.withDescription("no comment $id").asRuntimeException()

    @Synchronized
    fun bodies(titleId: Int): List<String> = comments.filter { it.titleId == titleId }.map { it.body }

    @Synchronized
    private fun list(request: CommentListRequest): CommentListResponse {
        val title = catalog.title(request.titleId)
        val order = if (request.sort == CommentSort.SortType.LIKE) compareByDescending<Entry> { it.likes }.thenByDescending { it.createdAt }
        else compareByDescending { it.createdAt }
        return CommentListResponse.newBuilder()
            .setTitleId(title.id).setTitleName(title.name)
            .setColor(ColorModel.newBuilder().setRed(0x33).setGreen(0x66).setBlue(0x99))
            .addAllComments(comments.filter { it.titleId == title.id }.sortedWith(order).map {
                CommentItem.newBuilder().setId(it.id).setUserName(it.userName).setBody(it.body).setLikeCount(it.likes)
                    .setMyLike(it.myLike).setIsMine(it.isMine).setIsHidden(it.hidden).setCreatedAt(it.createdAt).build()
            })
            .build()
    }

    @Synchronized
    private fun post(request: CommentPostRequest): CommentActionResponse {
        catalog.title(request.titleId)
        if (request.body.isEmpty() || request.body.length > 200) {
            throw Status.INVALID_ARGUMENT.withDescription("コメントは1〜200文字です").asRuntimeException()
        }
        val now = clock()
        if (now - lastPost < 60_000) throw Status.FAILED_PRECONDITION.withDescription("時間をおいて投稿してください").asRuntimeException()
        lastPost = now
        val id = (comments.maxOfOrNull { it.id } ?: 0) + 1
        comments += Entry(id, request.titleId, "あなた", request.body, 0, false, true, false, now)
        return CommentActionResponse.newBuilder().setCommentId(id).build()
    }

    @Synchronized
    private fun act(request: CommentActionRequest): CommentActionResponse {
        val comment = comment(request.commentId)
        when (request.action) {
            CommentActionRequest.Action.LIKE -> {
                if (comment.isMine || comment.myLike) throw Status.FAILED_PRECONDITION.withDescription("いいねできません").asRuntimeException()
                comment.myLike = true
                comment.likes++
            }
            CommentActionRequest.Action.HIDE, CommentActionRequest.Action.REPORT -> comment.hidden = true
            CommentActionRequest.Action.SHOW -> comment.hidden = false
            CommentActionRequest.Action.DELETE -> {
                if (!comment.isMine) throw Status.PERMISSION_DENIED.withDescription("削除できません").asRuntimeException()
                comments -= comment
            }
            else -> throw Status.INVALID_ARGUMENT.asRuntimeException()
        }
        return CommentActionResponse.newBuilder().setCommentId(comment.id).build()
    }

    fun services(): List<BindableService> = listOf(
        object : CommentServiceGrpc.CommentServiceImplBase() {
            override fun list(request: CommentListRequest, observer: StreamObserver<CommentListResponse>) =
                start.answer(observer) { list(request) }

            override fun post(request: CommentPostRequest, observer: StreamObserver<CommentActionResponse>) =
                start.answer(observer) { post(request) }

            override fun act(request: CommentActionRequest, observer: StreamObserver<CommentActionResponse>) =
                start.answer(observer) { act(request) }
        }
    )
}
