/*
 * Calls the subscription gRPC service. It fetches the subscribable items and sends a store
 * subscription's receipt for the server to check, either as a new subscription or as a restore.
 * Each call uses a new stub with a fresh deadline.
 */
package jp.co.obnoto.mangapark.data.repository

import jp.co.obnoto.mangapark.data.api.ApiClient
import proto.api.billing.BillRequest
import proto.api.billing.SubscriptionItemsRequest
import proto.api.billing.SubscriptionItemsResponse
import proto.api.billing.SubscriptionResponse
import proto.api.billing.SubscriptionServiceGrpc

/** The subscription list's magazines and the server's check of a store subscription. Blocking; failures throw StatusRuntimeException. */
class SubscriptionRepository(private val apiClient: ApiClient) {
    private fun stub() = SubscriptionServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /**
     * Builds the same BillRequest that coin billing uses, with the receipt JSON and signature
     * unchanged.
     */
    private fun bill(originalJson: String, signature: String) =
        BillRequest.newBuilder().setOriginalJson(originalJson).setSignature(signature).build()

    fun items(): SubscriptionItemsResponse = stub().getSubscriptionItems(SubscriptionItemsRequest.getDefaultInstance())

    /**
     * subscribe and restore send an identical request and differ only in the service method they
     * call.
     */
    fun subscribe(originalJson: String, signature: String): SubscriptionResponse = stub().subscribe(bill(originalJson, signature))

    fun restore(originalJson: String, signature: String): SubscriptionResponse =
        stub().restoreSubscription(bill(originalJson, signature))
}
