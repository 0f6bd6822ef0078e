package billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject

/**
 * Play Billing (com.android.billingclient) as Rx streams for the coin shop and the subscription
 * list. The setup answer arrives on
 * [setupResponsePublisher] (an error when the store can't be used), store purchases on
 * [updatedPurchasePublisher]; what they are worth is for the server to check.
 */
class BillingManager(private val context: Context) : PurchasesUpdatedListener, BillingClientStateListener {

    /** A purchase flow's answer: the store's response code and the purchase, when one was made. */
    data class PurchaseUpdate(val responseCode: Int, val purchase: Purchase?)

    class BillingUnsupportedException(val responseCode: Int) : Exception("billing unavailable: $responseCode")
    class NoPurchasesException : Exception("no purchases")
    class BillingRestoreException(val responseCode: Int) : Exception("restore failed: $responseCode")

    /** The current connection's setup answers; [release] starts a new one for the next connection. */
    private var setupResponses = ReplaySubject.create<Int>()
    private val purchaseUpdates = PublishSubject.create<PurchaseUpdate>()
    private var client: BillingClient? = null

    fun setupResponsePublisher(): Observable<Int> = setupResponses
    fun setupResponseObservable(): Observable<Int> = setupResponses
    fun updatedPurchasePublisher(): Observable<PurchaseUpdate> = purchaseUpdates
    fun updatedPurchases(): Observable<PurchaseUpdate> = purchaseUpdates

    fun startConnection() {
        client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
            .also { it.startConnection(this) }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            setupResponses.onNext(result.responseCode)
        } else {
            setupResponses.onError(BillingUnsupportedException(result.responseCode))
        }
    }

    override fun onBillingServiceDisconnected() {
        client = null
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (purchases.isNullOrEmpty()) {
            purchaseUpdates.onNext(PurchaseUpdate(result.responseCode, null))
        } else {
            purchases.forEach { purchaseUpdates.onNext(PurchaseUpdate(result.responseCode, it)) }
        }
    }

    /** Looks the product up in the store and opens its purchase flow; a failure comes as an update without purchase. */
    fun launchPurchaseFlow(activity: Activity, sku: String, type: String) {
        val client = client ?: return onPurchasesUpdated(unavailable(), null)
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(type).build()
        client.querySkuDetailsAsync(params) { result, details ->
            val detail = details?.firstOrNull()
            if (result.responseCode != BillingClient.BillingResponseCode.OK || detail == null) {
                onPurchasesUpdated(result, null)
            } else {
                val flow = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(detail).build())
                if (flow.responseCode != BillingClient.BillingResponseCode.OK) onPurchasesUpdated(flow, null)
            }
        }
    }

    /** The store's purchases of [type]; NoPurchasesException when there are none. */
    fun getPurchases(type: String): Single<List<Purchase>> = Single.create { emitter ->
        val client = client ?: return@create emitter.onError(BillingUnsupportedException(unavailable().responseCode))
        client.queryPurchasesAsync(type) { result, purchases ->
            when {
                result.responseCode != BillingClient.BillingResponseCode.OK ->
                    emitter.onError(BillingUnsupportedException(result.responseCode))
                purchases.isEmpty() -> emitter.onError(NoPurchasesException())
                else -> emitter.onSuccess(purchases)
            }
        }
    }

    /** The store's purchases of [type] one by one; none is an empty stream. */
    fun queryPurchases(type: String): Observable<Purchase> = getPurchases(type)
        .flattenAsObservable { it }
        .onErrorResumeNext { e: Throwable -> if (e is NoPurchasesException) Observable.empty() else Observable.error(e) }

    fun consume(purchase: Purchase): Single<BillingResult> = Single.create { emitter ->
        val client = client ?: return@create emitter.onSuccess(unavailable())
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ ->
            emitter.onSuccess(result)
        }
    }

    fun release() {
        client?.endConnection()
        client = null
        setupResponses = ReplaySubject.create()
    }

    fun endConnection() = release()

    private fun unavailable(): BillingResult =
        BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build()
}
