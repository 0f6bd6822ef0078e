/*
 * Drives an in-app coin store screen. On create it subscribes to the billing manager's setup and
 * purchase-update streams, starts the store connection and loads the item list. A successful setup
 * replays owned purchases, and each new purchase follows the same path: billUseCase sends it to
 * the server, coins are announced, then billingManager consumes it. All Rx work runs on the io
 * scheduler and is observed on the main thread, and every subscription goes into one
 * CompositeDisposable that is cleared on destroy. Failed steps show an error dialog carrying a
 * ParkRequest, and retry sends that request back to the matching step.
 */
package jp.co.obnoto.mangapark.view.billing

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import io.grpc.StatusRuntimeException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError.ApiErrorMapper
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.map
import tracking.Tracker as AnalyticsTracker
import tracking.track
import billing.BillingManager
import bill.BillingUseCase
import bill.GetBillingItemsUseCase
import jp.co.obnoto.mangapark.util.CoinDialogHelper
import proto.api.billing.BillingResult
import timber.log.Timber

/**
 * Registered as a LifecycleObserver, so onCreate and onDestroy run from the owner's lifecycle
 * events rather than from explicit calls.
 */
class BillingPresenter(
    private val view: BillingView,
    private val tracker: AnalyticsTracker,
    private val billingManager: BillingManager,
    private val getBillingItemsUseCase: GetBillingItemsUseCase,
    private val billingUseCase: BillingUseCase
) : BillingContract, LifecycleObserver {

    /**
     * Collects every subscription made below, so clearing it in onDestroy stops callbacks from
     * reaching the view after destruction.
     */
    private val disposables = CompositeDisposable()

    /**
     * Replaced on each successful load; logPurchaseEvent looks up the purchased sku here to find
     * the paid coin amount.
     */
    private var billingItems: List<BillingItem> = emptyList()

    /**
     * Set only when setup fails with BillingUnsupportedException; purchase reads it to show a
     * message instead of launching the flow.
     */
    private var storeUnsupported: Boolean = false

    /**
     * 表示前
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // Both publishers are subscribed before startConnection is called, which happens at the
        // end of observeBillingEvents.
        observeBillingEvents()
        // The reload flag is not read by loadBillingItems; it only travels with the request into
        // the error dialog for a later retry.
        loadBillingItems(ParkRequest.BillingGetItemsRequest(reload = false))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Releases the billing connection first, then clearing disposables drops any pending bill,
        // consume or load callbacks.
        billingManager.release()
        disposables.clear()
    }

    private fun reloadBillingItems() {
        loadBillingItems(ParkRequest.BillingGetItemsRequest(reload = true))
    }

    private fun observeBillingEvents() {
        val setupResponseDisposable =
            billingManager
                .setupResponsePublisher()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("setupResponsePublisher success")
                    // Restoring waits for setup success, since getPurchases is only queried after
                    // the connection reports ready.
                    restorePurchases()
                }, {
                    // Setup errors other than BillingUnsupportedException are ignored, leaving
                    // storeUnsupported false.
                    when (it) {
                        is BillingManager.BillingUnsupportedException -> {
                            view.showErrorResId(R.string.store_features_not_supported_on_your_device)
                            storeUnsupported = true
                        }
                        else -> Unit
                    }
                })
        disposables.add(setupResponseDisposable)

        val updatedResponseDisposable =
            billingManager
                .updatedPurchasePublisher()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("updatedPurchasePublisher $it")
                    // Response code 0 is the billing library's OK; updates with another code or
                    // with no purchase are only logged.
                    if (it.responseCode == 0 && it.purchase != null) {
                        val request = ParkRequest.BillingBillRequest(purchase = it.purchase)
                        billPurchase(request)
                    }
                }, ErrorLogger)
        disposables.add(updatedResponseDisposable)

        billingManager.startConnection()
    }

    private fun startPurchase(item: BillingItem) {
        // Launching the store flow needs the Activity; with any other view implementation nothing
        // happens.
        if (view is BillingActivity) {
            val sku = item.productId
            billingManager.launchPurchaseFlow(view, sku, BillingClient.SkuType.INAPP)
        }
    }

    override fun purchase(billingItem: BillingItem) {
        if (storeUnsupported) {
            view.showErrorMessage("ご利用の端末ではストアの機能がサポートされておりません")
        } else {
            startPurchase(billingItem)
        }
    }

    /**
     * Each request type resumes at the step that failed. For example, a BillingConsumeRequest
     * consumes again without billing the server a second time.
     */
    override fun retry(parkRequest: ParkRequest) {
        when (parkRequest) {
            is ParkRequest.BillingGetItemsRequest -> {
                loadBillingItems(parkRequest)
            }
            is ParkRequest.BillingBillRequest -> {
                billPurchase(parkRequest)
            }
            is ParkRequest.BillingConsumeRequest -> {
                consumePurchase(parkRequest.purchase)
            }
            else -> Unit
        }
    }

    override fun onTokuteiClicked() {
        view.openUrl(tokuteiUrl)
    }

    override fun onRewardClicked() {
        view.openSkyflag()
    }

    private fun restorePurchases() {
        // Response code of every consume in this restore, checked once all purchases are handled
        val responseCodeList = mutableListOf<Int>()

        // For each owned purchase: bill on the server, announce coins, then consume. Any error
        // ends the whole chain, so onComplete and its summary never run after a failure.
        val disposable =
            billingManager
                .getPurchases(BillingClient.SkuType.INAPP)
                .flatMapObservable(ProductListMapper)
                .flatMap { purchase ->
                    billingUseCase
                        .execute(purchase.originalJson, purchase.signature)
                        .toObservable()
                        .flatMap {
                            val coin = it.common.receive.map()
                            // Casts the view to BillingActivity here regardless of the check used
                            // in startPurchase.
                            CoinDialogHelper.notifyCoins(coin, view as BillingActivity, false)
                            Observable.just(purchase)
                        }
                }
                .flatMap {
                    billingManager.consume(it).toObservable()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d(it.toString())
                    responseCodeList.add(it.responseCode)
                }, {
                    // NoPurchasesException is treated as having nothing to restore, so it is
                    // logged without a user message.
                    if (it !is BillingManager.NoPurchasesException) {
                        view.showErrorMessage("購入処理に失敗しました")
                    }
                    Timber.e(it)
                }, {
                    Timber.d("onClickRestoration onComplete")

                    // Example: consume codes [0, 0] show the success message and reload the items,
                    // while [0, 7] shows the failure message. An empty list, meaning no purchases
                    // were consumed, also counts as success.
                    responseCodeList
                        .filter { it != 0 }
                        .let {
                            if (it.isEmpty()) {
                                view.showErrorMessage("購入完了しました")
                                reloadBillingItems()
                            } else {
                                view.showErrorMessage("購入処理に失敗しました")
                            }
                        }
                })
        disposables.add(disposable)
    }

    private fun loadBillingItems(request: ParkRequest.BillingGetItemsRequest) {
        // doOnSubscribe and doFinally switch the loading indicator on and off around the request
        // on both the success and error paths.
        val disposable =
            getBillingItemsUseCase
                .execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.setLoading(true) }
                .doFinally { view.setLoading(false) }
                .subscribe({ result ->
                    billingItems = result.items
                    view.setItems(result.items)
                }, {
                    // The cast assumes every error from the use case is a StatusRuntimeException; any other throwable
                    // raises ClassCastException here.
                    view.showErrorDialog(ApiErrorMapper.map(it as StatusRuntimeException), request)
                })
        disposables.add(disposable)
    }

    private fun billPurchase(request: ParkRequest.BillingBillRequest) {
        val disposable =
            billingUseCase
                .execute(request.purchase.originalJson, request.purchase.signature)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.setLoading(true) }
                .doFinally { view.setLoading(false) }
                .subscribe({
                    // Only SUCCESS leads to a consume. CHEAT shows a message without a retry
                    // request, and every other result offers a retry that calls billPurchase
                    // again.
                    when (it.result) {
                        BillingResult.SUCCESS -> {
                            val coin = it.common.receive.map()
                            CoinDialogHelper.notifyCoins(coin, view as BillingActivity, false)
                            // Consuming only after the server confirmed the bill means that a
                            // failed bill leaves the purchase owned, so restorePurchases can pick
                            // it up on the next setup.
                            consumePurchase(request.purchase)
                        }
                        BillingResult.CHEAT -> view.showErrorResId(R.string.cheat_billing)
                        BillingResult.UNKNOWN -> view.showErrorDialog(ApiErrorMapper("購入処理に失敗しました"), request)
                        else -> view.showErrorDialog(ApiErrorMapper("購入処理に失敗しました"), request)
                    }
                }, {
                    Timber.d(it.toString())
                    view.showErrorDialog(ApiErrorMapper("購入処理に失敗しました"), request)
                })
        disposables.add(disposable)
    }

    private fun consumePurchase(purchase: Purchase) {
        val disposable =
            billingManager
                .consume(purchase)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.setLoading(true) }
                .doFinally { view.setLoading(false) }
                .subscribe({
                    // A non-zero code or an error both offer a retry that goes straight back to
                    // consumePurchase.
                    if (it.responseCode != 0) {
                        val request = ParkRequest.BillingConsumeRequest(purchase = purchase)
                        view.showErrorDialog(ApiErrorMapper("購入処理に失敗しました"), request)
                    } else {
                        view.showErrorMessage("購入完了しました")

                        // The reload is asynchronous, so logPurchaseEvent below still sees the
                        // previously loaded billingItems.
                        reloadBillingItems()
                        // Only the first sku of the purchase is logged.
                        logPurchaseEvent(purchase.skus.first())
                    }
                }, {
                    Timber.d(it.toString())
                    val request = ParkRequest.BillingConsumeRequest(purchase = purchase)
                    view.showErrorDialog(ApiErrorMapper("購入処理に失敗しました"), request)
                })
        disposables.add(disposable)
    }

    private fun logPurchaseEvent(sku: String) {
        // first throws NoSuchElementException when no loaded item has this productId, for instance
        // if the items never loaded.
        val item = billingItems.first { it.productId == sku }
        // Sends the sku and the item's paidCoin, as a string, as the revenue value.
        tracker.track(
            listOf(
                AnalyticsTracker.TrackerParams(
                    "product_id",
                    sku
                ),
                AnalyticsTracker.TrackerParams(
                    "revenue",
                    item.paidCoin.toString()
                )
            )
        )
    }

    /**
     * Used with flatMapObservable to turn the single list from getPurchases into one emission per
     * purchase, which lets each purchase be billed and consumed on its own.
     */
    private object ProductListMapper : Function<List<Purchase>, Observable<Purchase>> {
        override fun apply(purchases: List<Purchase>): Observable<Purchase> {
            return Observable.fromIterable(purchases)
        }
    }

    /**
     * The error handler for the purchase-update stream only logs. After an error the stream's
     * subscription ends and later updates are not received.
     */
    private object ErrorLogger : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            Timber.e(error)
        }
    }

    private companion object {
        /**
         * The page opened by onTokuteiClicked in the view.
         */
        private const val tokuteiUrl = "https://shop.example/webview/tokutei"
    }

}
