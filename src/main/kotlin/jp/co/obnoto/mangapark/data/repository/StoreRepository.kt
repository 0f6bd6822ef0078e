/*
 * Fetches the store tab's index with one blocking call on a new stub carrying the shared deadline.
 * The request is the empty default instance, and the protobuf answer is returned unchanged.
 */
package jp.co.obnoto.mangapark.data.repository

import api.proto.storetab.StoreIndexRequest
import api.proto.storetab.StoreIndexResponse
import api.proto.storetab.StoreTabServiceGrpc
import jp.co.obnoto.mangapark.data.api.ApiClient

/** The store tab's index. Blocking; a failed call throws StatusRuntimeException. */
class StoreRepository(private val apiClient: ApiClient) {
    fun index(): StoreIndexResponse = StoreTabServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
        .getStoreIndex(StoreIndexRequest.getDefaultInstance())
}
