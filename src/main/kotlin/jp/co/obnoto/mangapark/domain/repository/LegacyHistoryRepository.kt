/*
 * Reads the user's reading history and bookshelf over gRPC, each call a blocking stub wrapped in
 * an RxJava Single that runs on subscription. The last-read log comes from the top shell service.
 * The bookshelf calls share bookshelf, which makes a new stub with a fresh deadline and runs the
 * given call on it.
 */
package jp.co.obnoto.mangapark.domain.repository

import jp.co.obnoto.mangapark.data.model.ReadLog
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient
import network.api.model.BookshelfRequest
import network.api.model.BookshelfServiceGrpc
import network.api.model.HideHistoryRequest
import network.api.model.PurchasedChapterList
import network.api.model.PurchasedChapterRequest
import network.api.model.TitleIndexList
import proto.api.park.LastReadIndexRequest
import proto.api.park.TopShellServiceGrpc

/** What was read. */
class LegacyHistoryRepository(private val apiClient: ApiClient) {

    /** The read log: the titles last read, newest first. */
    fun fetchLastReadIndex(): Single<ReadLog> = Single.fromCallable {
        // The request is the default instance, so the call sends no parameters; the stub and
        // deadline are made per call, at subscription.
        val response = TopShellServiceGrpc.newBlockingStub(apiClient.channel)
            .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .getLastReadIndex(LastReadIndexRequest.getDefaultInstance())
        // toList copies the names into a new Kotlin list, so the ReadLog does not hold the
        // response message's own list.
        ReadLog(response.titleNamesList.toList())
    }

    /**
     * The lambda runs with the stub as its receiver. Inside it, a name such as hideHistory
     * resolves to the stub's method, the nearest receiver, rather than to this class's
     * hideHistory.
     */
    private fun <T> bookshelf(call: BookshelfServiceGrpc.BookshelfServiceBlockingStub.() -> T): Single<T> =
        Single.fromCallable {
            // The call blocks the subscribing thread; its gRPC error, if any, ends the Single as
            // it comes.
            BookshelfServiceGrpc.newBlockingStub(apiClient.channel)
                .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
                .call()
        }

    /** The bookmarked titles. */
    fun getIndexByBookmark(): Single<TitleIndexList> = bookshelf { getBookmarks(BookshelfRequest.getDefaultInstance()) }

    /** The titles read, last read first, without the hidden ones. */
    fun getIndexByLastRead(): Single<TitleIndexList> = bookshelf { getHistory(BookshelfRequest.getDefaultInstance()) }

    /** Hides the titles [titleIds] from the reading history; the answer is the history left. */
    fun hideHistory(titleIds: List<Int>): Single<TitleIndexList> =
        bookshelf { hideHistory(HideHistoryRequest.newBuilder().addAllTitleIds(titleIds).build()) }

    /** The titles with purchased volumes or issues. */
    fun getIndexByPurchased(): Single<TitleIndexList> = bookshelf { getPurchasedTitles(BookshelfRequest.getDefaultInstance()) }

    /** The purchased volumes and issues of [titleId]. */
    fun getPurchasedChapterByTitle(titleId: Int): Single<PurchasedChapterList> =
        bookshelf { getPurchasedChapters(PurchasedChapterRequest.newBuilder().setTitleId(titleId).build()) }
}
