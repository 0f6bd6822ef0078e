/*
 * Calls the second store-list service for three title lists. All three are answered with
 * TitleListResponse and sent the same parameterless request, on a new stub per call.
 */
package jp.co.obnoto.mangapark.data.repository

import app.api.proto.storelists.TitleListResponse
import app.api.proto.storelists2.StoreLists2ServiceGrpc
import app.api.proto.storelists2.StoreTitlesRequest
import jp.co.obnoto.mangapark.data.api.ApiClient

/** The time-sale, free-comics and unpurchased-updated lists. Blocking; failures throw StatusRuntimeException. */
class StoreSaleListsRepository(private val apiClient: ApiClient) {
    private fun stub() = StoreLists2ServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /**
     * A getter, but getDefaultInstance returns the same shared immutable message each time, so
     * every call sends an identical request.
     */
    private val request get() = StoreTitlesRequest.getDefaultInstance()

    fun timeSaleComics(): TitleListResponse = stub().getTimeSaleComics(request)

    fun freeComics(): TitleListResponse = stub().getFreeComics(request)

    fun unPurchasedUpdatedTitles(): TitleListResponse = stub().getUnPurchasedUpdatedTitles(request)
}
