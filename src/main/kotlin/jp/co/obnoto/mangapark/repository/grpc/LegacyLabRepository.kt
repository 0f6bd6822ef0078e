/*
 * Wraps the lab list service's blocking gRPC calls in Singles; every call sends the same request
 * shape, which carries only an id.
 */
package jp.co.obnoto.mangapark.repository.grpc

import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient
import proto.api.lab.CategoryResponse
import proto.api.lab.ContestResponse
import proto.api.lab.LabListRequest
import proto.api.lab.LabListServiceGrpc
import proto.api.lab.PickupResponse
import proto.api.lab.RankingResponse

/** Lab title lists; a failed call ends the Single with StatusRuntimeException. */
class LegacyLabRepository(private val apiClient: ApiClient) {

    /**
     * Built anew for each call, because withDeadlineAfter counts the deadline from the moment it
     * runs; a stub built once would soon be past its deadline.
     */
    private fun stub() = LabListServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /**
     * Ranking and pickup send the default id 0; category and contest send the caller's id.
     */
    private fun request(id: Int = 0) = LabListRequest.newBuilder().setId(id).build()

    fun getMonthlyRanking(): Single<RankingResponse> = Single.fromCallable { stub().getMonthlyRanking(request()) }

    fun getIndexCategory(id: Int): Single<CategoryResponse> = Single.fromCallable { stub().getIndexCategory(request(id)) }

    fun getIndexContest(id: Int): Single<ContestResponse> = Single.fromCallable { stub().getIndexContest(request(id)) }

    fun getIndexPickup(): Single<PickupResponse> = Single.fromCallable { stub().getIndexPickup(request()) }
}
