package jp.co.obnoto.mangapark.stub

import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.stub.StreamObserver
import java.io.File
import proto.api.billing.BillRequest
import proto.api.billing.BillingResult
import proto.api.billing.SubscriptionItemsRequest
import proto.api.billing.SubscriptionItemsResponse
import proto.api.billing.SubscriptionMagazine
import proto.api.billing.SubscriptionResponse
import proto.api.billing.SubscriptionServiceGrpc

/** The subscription list's banner, help page and magazines with this account's state (stubs/server/data/misc.json). */
data class SubscriptionData(val bannerUrl: String, val helpUrl: String, val onHold: Boolean, val magazines: List<MagazineData>) {
    data class MagazineData(
        val id: Int,
        val name: String,
        val productId: String,
        val price: String,
        val status: String,
        val trialChapterId: Int,
        val latestChapterId: Int
    )

    private data class File_(val subscription: SubscriptionData)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/misc.json"): SubscriptionData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, File_::class.java).subscription }
    }
}

/**
 * The subscription list of the one account. Like a coin purchase, a store subscription is credited
 * only when the server can check the store's signature, and this stand-in holds no store key:
 * subscribing and restoring are answered CHEAT and change no magazine's state.
 */
class SubscriptionService(private val data: SubscriptionData, private val start: StartService) {
    private fun items(): SubscriptionItemsResponse = SubscriptionItemsResponse.newBuilder()
        .setBannerUrl(data.bannerUrl)
        .setHelpUrl(data.helpUrl)
        .setOnHold(data.onHold)
        .addAllMagazines(data.magazines.map {
            SubscriptionMagazine.newBuilder().setId(it.id).setName(it.name).setProductId(it.productId).setPrice(it.price)
                .setStatus(SubscriptionMagazine.Status.valueOf(it.status))
                .setTrialChapterId(it.trialChapterId).setLatestChapterId(it.latestChapterId)
                .build()
        })
        .build()

    private fun unverified(): SubscriptionResponse = SubscriptionResponse.newBuilder().setResult(BillingResult.CHEAT).build()

    fun services(): List<BindableService> = listOf(
        object : SubscriptionServiceGrpc.SubscriptionServiceImplBase() {
            override fun getSubscriptionItems(request: SubscriptionItemsRequest, observer: StreamObserver<SubscriptionItemsResponse>) =
                start.answer(observer) { items() }

            override fun subscribe(request: BillRequest, observer: StreamObserver<SubscriptionResponse>) =
                start.answer(observer) { unverified() }

            override fun restoreSubscription(request: BillRequest, observer: StreamObserver<SubscriptionResponse>) =
                start.answer(observer) { unverified() }
        }
    )
}
