/*
 * Wraps blocking gRPC stubs on the shared apiClient.channel in RxJava Single and Observable, so
 * nothing is sent until a subscriber arrives, and the call blocks whichever thread it is
 * subscribed on. Every call builds its own stub, and that stub's deadline starts when it is built.
 * The title-list queries all go through search, which fills a TitleSearchRequest from a builder
 * lambda. The methods that return Single turn search's one-item Observable into a Single with
 * singleOrError. Only getIndex converts a StatusRuntimeException into ApiError; the other calls
 * pass the gRPC exception through as it is.
 */
package jp.co.obnoto.mangapark.domain.repository

import api.proto.mangatop.MangaTopServiceGrpc
import api.proto.mangatop.UpdateDayIndex
import api.proto.mangatop.UpdateDayRequest
import io.grpc.StatusRuntimeException
import io.reactivex.Observable
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.SortType
import jp.co.obnoto.mangapark.data.model.TitleGenre
import network.api.model.TitleIndexList
import network.api.model.TitleSearchRequest
import network.api.model.TitleSearchServiceGrpc
import network.api.model.TitleType
import proto.api.park.MovieReward
import proto.api.park.ParkResponse
import proto.api.park.TopShellServiceGrpc
import proto.model.search.GenreListRequest
import proto.model.search.GenreListResponse
import proto.model.search.SearchServiceGrpc
import proto.model.title.TitleCategory

/** The legacy screens' calls to the API. */
class LegacyMangaRepository(private val apiClient: ApiClient) {

    /**
     * Each call needs a fresh stub because withDeadlineAfter fixes an absolute deadline at the
     * moment it runs. A stub kept in a field would carry a deadline that has already passed on
     * later calls.
     */
    private fun stub() = TopShellServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /** Reports how a rewarded movie ended; the answer says whether a reward was granted. */
    fun sendDidFinishMovieReward(status: MovieReward.MovieRewardStatus): Single<ParkResponse> =
        Single.fromCallable { stub().didFinishMovieReward(MovieReward.newBuilder().setStatus(status).build()) }

    /** The titles updated on [updateDay] (a series tab); a failed call ends in its ApiError. */
    fun getIndex(updateDay: UpdateDay): Single<UpdateDayIndex> = Single.fromCallable {
        // The stub is built inside the callable, so the deadline counts from subscription rather
        // than from the getIndex call. onErrorResumeNext then maps only status errors to ApiError.
        MangaTopServiceGrpc.newBlockingStub(apiClient.channel)
            .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .getIndexByUpdateDay(UpdateDayRequest.newBuilder().setUpdateDay(updateDay.name).build())
    }.onErrorResumeNext { e: Throwable -> Single.error(if (e is StatusRuntimeException) ApiError.from(e) else e) }

    /** The search genres of [genre]'s titles. */
    fun get(genre: TitleGenre): Single<GenreListResponse> = Single.fromCallable {
        // Unlike getIndex, a failed call here reaches the subscriber as the raw
        // StatusRuntimeException.
        SearchServiceGrpc.newBlockingStub(apiClient.channel)
            .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .getGenreList(GenreListRequest.newBuilder().setGenre(genre.name).build())
    }

    /** The titles of the search genre (tag) [tag]. */
    fun get(tag: Int, sortType: SortType): Observable<TitleIndexList> =
        search { setTagId(tag).setSort(sortType.name) }

    /** The titles of the reader category [target]. */
    fun get(target: TitleCategory, sortType: SortType): Observable<TitleIndexList> =
        search { setCategory(target).setSort(sortType.name) }

    /** The newly started series, newest first. */
    fun getNewTitleList(): Observable<TitleIndexList> = search { setNewSeries(true) }

    /** The titles of [titleType] whose name, author or description holds [keyword]. */
    fun newSearch(keyword: String, titleType: TitleType): Single<TitleIndexList> =
        search { setKeyword(keyword).setTitleType(titleType) }.singleOrError()

    /** The other titles of [titleType] by the author of [titleId]. */
    fun getSameAuthorTitles(titleId: Int, titleType: TitleType): Single<TitleIndexList> =
        search { setSameAuthorTitleId(titleId).setTitleType(titleType) }.singleOrError()

    /**
     * The query lambda runs on a new builder and must return that builder, as the chained setters
     * do. It is internal so TitleRepository can add its own filters. The Observable emits one list
     * and then completes.
     */
    internal fun search(query: TitleSearchRequest.Builder.() -> TitleSearchRequest.Builder): Observable<TitleIndexList> =
        Observable.fromCallable {
            TitleSearchServiceGrpc.newBlockingStub(apiClient.channel)
                .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
                .search(TitleSearchRequest.newBuilder().query().build())
        }
}
