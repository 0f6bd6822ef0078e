/*
 * The viewer, vote and bookmark calls share one shape: build a ViewerService stub with
 * viewerService(), make the blocking call inside apiCall, and let apiCall defer it to subscription
 * and turn gRPC status errors into ApiError. getViewer also reshapes its answer into ViewerContent
 * through toContent. close, vote and bookmark each keep only one field of their answer. No state
 * is kept between calls.
 */
package jp.co.obnoto.mangapark.domain.repository

import com.mangapark.viewer.Viewer
import com.mangapark.viewer.ViewerServiceGrpc
import io.grpc.StatusRuntimeException
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.Sns
import jp.co.obnoto.mangapark.data.model.TitleBadge
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.toChapter
import jp.co.obnoto.mangapark.data.model.view.ViewerCloseResponse
import jp.co.obnoto.mangapark.data.model.view.ViewerContent

/** Runs a blocking API call on subscription; a failed call arrives as the app's ApiError. */
internal fun <T : Any> apiCall(call: () -> T): Single<T> =
    Single.fromCallable(call).onErrorResumeNext { e: Throwable ->
        Single.error(if (e is StatusRuntimeException) ApiError.from(e) else e)
    }

/**
 * This is called inside each apiCall block, so every call gets a new stub whose deadline counts
 * from subscription.
 */
internal fun ApiClient.viewerService(): ViewerServiceGrpc.ViewerServiceBlockingStub =
    ViewerServiceGrpc.newBlockingStub(channel).withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

/** The viewer's calls: open a chapter (the server charges a paid one) and close it. */
class ViewerRepository(private val apiClient: ApiClient) {

    // The request is built inside the callable, so each subscription, a retry included, sends its
    // own request.
    fun getViewer(chapterId: Int, fromTutorial: Boolean, isFree: Boolean): Single<ViewerContent> = apiCall {
        val request = Viewer.ViewerRequest.newBuilder()
            .setChapterId(chapterId).setFromTutorial(fromTutorial).setIsFree(isFree).build()
        apiClient.viewerService().getViewer(request).toContent()
    }

    fun close(chapterId: Int, isRead: Boolean): Single<ViewerCloseResponse> = apiCall {
        val request = Viewer.CloseRequest.newBuilder().setChapterId(chapterId).setIsRead(isRead).build()
        // Only the answer's popup is kept; everything else in the answer is dropped.
        ViewerCloseResponse(apiClient.viewerService().close(request).popup)
    }

    private fun Viewer.ViewerResponse.toContent(): ViewerContent {
        // This local shadows the answer's chapter field. From here on, chapter means the converted
        // model, and its titleGenre feeds the TitleIndex below.
        val chapter = chapter.toChapter()
        // A chapter genre of NONE becomes MANGA, and any other genre is kept. The TitleIndex
        // fields the answer lacks are filled with empty strings, 0 and a NONE badge. billingItem
        // is always null, and nextChapter is null unless the answer has one.
        return ViewerContent(
            titleIndex = TitleIndex(
                titleId, chapter.titleGenre.takeIf { it != TitleGenre.NONE } ?: TitleGenre.MANGA, titleName,
                "", "", 0, TitleBadge(TitleBadge.BadgeType.NONE, 0L, ""), "", "", isBookmarked, false, false, false
            ),
            currentChapter = chapter,
            nextChapter = if (hasNextChapter()) nextChapter.toChapter() else null,
            pageUrls = pageUrlsList,
            coin = Coin(coin.free, coin.bonus, coin.paid),
            billingItem = null,
            sns = Sns(shareText, shareUrl),
            totalVoteCount = voteCount,
            chapters = chaptersList.map { it.toChapter() },
            isComplete = isComplete
        )
    }
}

/** Votes for a chapter; the answer is the chapter's vote count. */
class VoteRepository(private val apiClient: ApiClient) {
    fun vote(chapterId: Int): Single<Int> = apiCall {
        apiClient.viewerService().vote(Viewer.VoteRequest.newBuilder().setChapterId(chapterId).build()).voteCount
    }
}

/** Adds or removes a title's bookmark; the answer is whether it is bookmarked now. */
class BookmarkRepository(private val apiClient: ApiClient) {
    fun add(titleId: Int): Single<Boolean> = bookmark(titleId, true)

    fun delete(titleId: Int): Single<Boolean> = bookmark(titleId, false)

    /**
     * Both add and delete land here. The Single yields the server's isBookmarked, not the
     * requested flag.
     */
    private fun bookmark(titleId: Int, add: Boolean): Single<Boolean> = apiCall {
        apiClient.viewerService().bookmark(Viewer.BookmarkRequest.newBuilder().setTitleId(titleId).setAdd(add).build()).isBookmarked
    }
}
