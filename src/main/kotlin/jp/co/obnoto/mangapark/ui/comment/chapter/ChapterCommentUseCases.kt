/*
 * Turns RadioRepository's RxJava Singles into suspend use cases that return ApiResult. Each call
 * blocks on its Single on the IO dispatcher, maps the response, and turns a gRPC
 * StatusRuntimeException into an ApiResultFailure. The list use case reads the profile first so
 * that the list carries the reader it was loaded for.
 */
package jp.co.obnoto.mangapark.ui.comment.chapter

import io.grpc.StatusRuntimeException
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.repository.AccountRepository
import jp.co.obnoto.mangapark.repository.grpc.RadioRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import jp.co.obnoto.mangapark.core.common.ApiResult
import jp.co.obnoto.mangapark.core.common.valueOrNull

/**
 * Any other exception is not caught and reaches the caller, including one thrown by [map].
 */
private suspend fun <T, R> Single<T>.result(map: (T) -> R): ApiResult<R> = withContext(Dispatchers.IO) {
    try {
        ApiResult.ApiResultSuccess(map(blockingGet()))
    } catch (e: StatusRuntimeException) {
        ApiResult.ApiResultFailure(ApiError.from(e))
    }
}

/** An episode's comments in the order asked, for the reader signed in (or not). */
class GetChapterCommentListUseCase(private val repository: RadioRepository, private val accountRepository: AccountRepository) {
    suspend operator fun invoke(targetId: Int, sortType: CommentSortType): ApiResult<ChapterComments> {
        val user = accountRepository.getProfile().valueOrNull?.user
        // The sort is sent as its ordinal: LATEST is 0 and LIKE is 1. If the profile load fails,
        // the list still loads, with a User that is not logged in.
        return repository.chapterComments(targetId, sortType.ordinal).result { response ->
            ChapterComments(
                response.commentsList.map { ChapterComment(it.id, it.userName, it.body, it.likeCount, it.isSelf, it.isHidden) },
                user ?: model.User(isLoggedIn = false, isRegistered = false, email = null)
            )
        }
    }
}

class PostChapterCommentUseCase(private val repository: RadioRepository) {
    suspend operator fun invoke(targetId: Int, body: String): ApiResult<Int> =
        repository.postChapterComment(targetId, body).result { it.commentId }
}

class LikeChapterCommentUseCase(private val repository: RadioRepository) {
    suspend operator fun invoke(commentId: Int): ApiResult<Int> =
        repository.actOnChapterComment(commentId, like = true, report = false).result { it.commentId }
}

/** Hides a comment from the reader, or reports it ([isReport]). */
class BanChapterCommentUseCase(private val repository: RadioRepository) {
    /**
     * With isReport false, both like and report are false.
     */
    suspend operator fun invoke(commentId: Int, isReport: Boolean): ApiResult<Int> =
        repository.actOnChapterComment(commentId, like = false, report = isReport).result { it.commentId }
}
