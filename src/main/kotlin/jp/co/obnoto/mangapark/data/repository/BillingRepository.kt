/*
 * Exposes the billing and reward gRPC services as blocking calls that return the raw protobuf
 * responses. Each call builds a new stub with a fresh deadline. Callers run these off the main
 * thread and handle StatusRuntimeException themselves.
 */
package jp.co.obnoto.mangapark.data.repository

import jp.co.obnoto.mangapark.data.api.ApiClient
import proto.api.billing.BillRequest
import proto.api.billing.BillResponse
import proto.api.billing.BillingItemsRequest
import proto.api.billing.BillingItemsResponse
import proto.api.billing.BillingServiceGrpc
import proto.api.billing.CoinLogRequest
import proto.api.billing.CoinLogResponse
import proto.api.billing.RewardRequest
import proto.api.billing.RewardResponse
import proto.api.billing.RewardServiceGrpc
import proto.api.billing.RewardTopRequest
import proto.api.billing.RewardTopResponse

/** The coin shop's items, the server's check of a store purchase, the coin log and the rewards. Blocking; failures throw StatusRuntimeException. */
class BillingRepository(private val apiClient: ApiClient) {
    private fun billing() = BillingServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    private fun rewards() = RewardServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /**
     * Default-instance requests carry no parameters; the server answers from the call alone.
     */
    fun items(): BillingItemsResponse = billing().getBillingItems(BillingItemsRequest.getDefaultInstance())

    /**
     * Forwards a store purchase's receipt JSON and its signature unchanged, for the server to
     * check. The answer is the server's result.
     */
    fun bill(originalJson: String, signature: String): BillResponse =
        billing().bill(BillRequest.newBuilder().setOriginalJson(originalJson).setSignature(signature).build())

    fun coinLog(): CoinLogResponse = billing().getCoinLog(CoinLogRequest.getDefaultInstance())

    fun rewardTop(): RewardTopResponse = rewards().getRewardTop(RewardTopRequest.getDefaultInstance())

    /**
     * Claims one reward by id and returns the server's answer as is.
     */
    fun receiveReward(rewardId: Int): RewardResponse =
        rewards().receiveReward(RewardRequest.newBuilder().setRewardId(rewardId).build())
}
