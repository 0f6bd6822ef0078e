/*
 * Fetches one special page by id through a blocking stub created at subscription, so its deadline
 * starts then and each resubscription sends a new request.
 */
package jp.co.obnoto.mangapark.domain.repository

import app.api.proto.special.SpecialRequest
import app.api.proto.special.SpecialResponse
import app.api.proto.special.SpecialServiceGrpc
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient

/** Special feature pages; a failed call arrives as the StatusRuntimeException the page's presenter expects. */
class SpecialRepository(private val apiClient: ApiClient) {
    /**
     * There is no error mapping: the Single fails with whatever the stub throws.
     */
    fun get(specialId: Int): Single<SpecialResponse> = Single.fromCallable {
        SpecialServiceGrpc.newBlockingStub(apiClient.channel).withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .getSpecial(SpecialRequest.newBuilder().setSpecialId(specialId).build())
    }
}
