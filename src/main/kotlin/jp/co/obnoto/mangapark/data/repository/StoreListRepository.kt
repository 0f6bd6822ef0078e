/*
 * Calls the store-list gRPC service for the store's title lists, creating a stub with a fresh
 * deadline for each call. The ranking and last-updated lists send default requests with no fields.
 * The author and magazine lists also send a ProtoTitleGenre. Every answer is returned as the
 * protobuf message.
 */
package jp.co.obnoto.mangapark.data.repository

import api.proto.model.ProtoTitleGenre
import app.api.proto.storelists.AuthorTitlesRequest
import app.api.proto.storelists.LastUpdatedIssuesRequest
import app.api.proto.storelists.LastUpdatedIssuesResponse
import app.api.proto.storelists.LastUpdatedVolumesRequest
import app.api.proto.storelists.LastUpdatedVolumesResponse
import app.api.proto.storelists.MagazineTitlesRequest
import app.api.proto.storelists.StoreListServiceGrpc
import app.api.proto.storelists.TitleListResponse
import app.api.proto.storelists.TitlesByTagRequest
import app.api.proto.storelists.VolumeRankingRequest
import app.api.proto.storelists.VolumeRankingResponse
import jp.co.obnoto.mangapark.data.api.ApiClient

/** The store lists. Blocking; failures throw StatusRuntimeException. */
class StoreListRepository(private val apiClient: ApiClient) {
    private fun stub() = StoreListServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /**
     * Sends the default instance, so the request carries nothing; the same holds for the two
     * last-updated lists below.
     */
    fun volumeRanking(): VolumeRankingResponse = stub().getVolumeRanking(VolumeRankingRequest.getDefaultInstance())

    /**
     * tagId is passed through unchecked.
     */
    fun titlesByTag(tagId: Int): TitleListResponse =
        stub().getTitlesByTag(TitlesByTagRequest.newBuilder().setTagId(tagId).build())

    fun lastUpdatedVolumes(): LastUpdatedVolumesResponse = stub().getLastUpdatedVolumes(LastUpdatedVolumesRequest.getDefaultInstance())

    fun lastUpdatedIssues(): LastUpdatedIssuesResponse = stub().getLastUpdatedIssues(LastUpdatedIssuesRequest.getDefaultInstance())

    /**
     * The request names a title and a genre; no author id is sent.
     */
    fun authorTitles(titleId: Int, genre: ProtoTitleGenre): TitleListResponse =
        stub().getAuthorTitles(AuthorTitlesRequest.newBuilder().setTitleId(titleId).setGenre(genre).build())

    /**
     * The request names a magazine id and a genre.
     */
    fun magazineTitles(magazineId: Int, genre: ProtoTitleGenre): TitleListResponse =
        stub().getMagazineTitles(MagazineTitlesRequest.newBuilder().setMagazineId(magazineId).setGenre(genre).build())
}
