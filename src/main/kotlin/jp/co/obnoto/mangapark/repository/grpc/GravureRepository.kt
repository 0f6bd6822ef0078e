/*
 * Fetches a gravure chapter's detail over gRPC, wrapped in a Single.
 */
package jp.co.obnoto.mangapark.repository.grpc

import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient
import protocol.api.response.GravureDetailRequest
import protocol.api.response.GravureDetailResponse
import protocol.api.response.GravureServiceGrpc

/** Gravure calls; a failed call ends the Single with StatusRuntimeException. */
class GravureRepository(private val apiClient: ApiClient) {

    /**
     * fromCallable defers the blocking call until subscription and runs it on the subscribing
     * thread; each call builds a new stub with a fresh deadline.
     */
    fun getDetail(chapterId: Int): Single<GravureDetailResponse> = Single.fromCallable {
        GravureServiceGrpc.newBlockingStub(apiClient.channel)
            .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .getDetail(GravureDetailRequest.newBuilder().setChapterId(chapterId).build())
    }
}
