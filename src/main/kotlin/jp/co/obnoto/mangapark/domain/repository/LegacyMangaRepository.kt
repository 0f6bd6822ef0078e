package jp.co.obnoto.mangapark.domain.repository

import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.TitleGenre
import proto.api.park.MovieReward
import proto.api.park.ParkResponse
import proto.api.park.TopShellServiceGrpc
import proto.model.search.GenreListRequest
import proto.model.search.GenreListResponse
import proto.model.search.SearchServiceGrpc

/** The legacy screens' calls to the API (clusters §28: one home for the LegacyMangaRepository names). */
class LegacyMangaRepository(private val apiClient: ApiClient) {

    private fun stub() = TopShellServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /** Reports how a rewarded movie ended; the answer says whether a reward was granted. */
    fun sendDidFinishMovieReward(status: MovieReward.MovieRewardStatus): Single<ParkResponse> =
        Single.fromCallable { stub().didFinishMovieReward(MovieReward.newBuilder().setStatus(status).build()) }

    /** The search genres of [genre]'s titles. */
    fun get(genre: TitleGenre): Single<GenreListResponse> = Single.fromCallable {
        SearchServiceGrpc.newBlockingStub(apiClient.channel)
            .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .getGenreList(GenreListRequest.newBuilder().setGenre(genre.name).build())
    }
}
