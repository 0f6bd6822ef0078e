/*
 * Fetches the four tab indexes with blocking gRPC calls that return the response directly, unlike
 * the Single-wrapped repositories.
 */
package jp.co.obnoto.mangapark.repository.grpc

import api.proto.tabs.TabsRequest
import api.proto.tabs.TabsServiceGrpc
import jp.co.obnoto.mangapark.data.api.ApiClient

/** The indexes of the gravure, lab, seiyu radio and zenwa tabs; a failed call throws StatusRuntimeException. */
class TabsRepository(private val apiClient: ApiClient) {
    /**
     * A getter, so each call gets a new stub with a deadline counted from that call.
     */
    private val stub get() = TabsServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
    /**
     * All four calls send the same empty default request.
     */
    private val request get() = TabsRequest.getDefaultInstance()

    fun gravureIndex() = stub.getGravureIndex(request)
    fun labIndex() = stub.getLabIndex(request)
    fun radioIndex() = stub.getRadioIndex(request)
    fun zenwaIndex() = stub.getZenwaIndex(request)
}
