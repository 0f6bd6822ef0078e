/*
 * Presenter for the subscription list screen: it loads subscription items into the view, sends new
 * store purchases to the server, restores earlier purchases and handles clicks. As a lifecycle
 * observer, on create it subscribes to billing setup and purchase-update streams, starts the
 * billing connection and loads items; on destroy it ends the connection and clears every
 * subscription. Each Rx chain works on the io scheduler, delivers on the main thread and goes into
 * one CompositeDisposable. The restoring flag turns most clicks into a "restoring" message, and a
 * loaded subscriptionState must exist before external pages open. Server errors are shown with a
 * request object that retry() uses to re-run the same operation.
 */
package jp.co.obnoto.mangapark.view.subscription.list

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import proto.api.billing.BillingResult as SubscriptionResult

import com.android.billingclient.api.BillingClient

import io.grpc.StatusRuntimeException

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.subscription.list.SubscriptionState
import billing.BillingManager
import usecases.GetSubscriptionItemsUseCase
import usecases.RestoreSubscriptionUseCase
import usecases.SubscriptionUseCase

import timber.log.Timber

class SubscriptionListPresenter(
    private val view: SubscriptionListView,
    private val billingManager: BillingManager,
    private val getSubscriptionItemsUseCase: GetSubscriptionItemsUseCase,
    private val subscriptionUseCase: SubscriptionUseCase,
    private val restoreSubscriptionUseCase: RestoreSubscriptionUseCase
) : SubscriptionListActions, LifecycleObserver {

    /**
     * Null until the first successful load. Only onSuccess assigns it, so a later failed load
     * keeps the previous value. Management, privacy, terms and how-to links do nothing while it is
     * null.
     */
    private var subscriptionState: SubscriptionState? = null
    /**
     * True from the moment the restore stream is subscribed until it terminates or is disposed.
     * Click handlers read it to refuse actions while a restore runs.
     */
    private var restoring = false
    private val disposables = CompositeDisposable()
    /**
     * Fixed genre passed to every openEpisode call from this screen.
     */
    private val productType = TitleGenre.MAGAZINE

    private fun loadSubscriptionItems() {
        // Loading is shown on subscribe and hidden in doFinally, so the spinner clears after
        // success, error or disposal alike.
        getSubscriptionItemsUseCase.execute()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.setLoading(true) }
            .doFinally { view.setLoading(false) }
            .subscribeBy(
                onSuccess = {
                    subscriptionState = SubscriptionState.from(it)
                    subscriptionState?.let { view.showSubscriptionState(it) }
                },
                onError = {
                    view.showError(ApiError.from(it as StatusRuntimeException), ParkRequest.GetSubscriptionItemsRequest())
                }
            ).addTo(disposables)
    }

    private fun openSubscriptionManagement() {
        // The restoring check comes first, so a running restore wins even when a state is loaded.
        // With neither case true, the call does nothing.
        when {
            restoring -> {
                view.showMessage(R.string.restoring)
            }
            subscriptionState != null -> {
                view.openSubscriptionSettings("https://play.google.com/store/account/subscriptions")
            }
        }
    }

    private fun restorePurchases() {
        // Created per call, so each restore starts with an empty list. It is filled in onNext on
        // the main thread and read once in onComplete.
        val results = mutableListOf<SubscriptionResult>()
        // Each queried purchase becomes one server restore call, and flatMap merges their results.
        // Results are added as they arrive, so their order can differ from purchase order.
        billingManager.queryPurchases(BillingClient.SkuType.SUBS)
            .flatMap { purchase ->
                restoreSubscriptionUseCase.execute(purchase.originalJson, purchase.signature)
                    .subscribeOn(Schedulers.io())
                    .toObservable()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                restoring = true
                view.setLoading(true)
            }
            .doFinally {
                // doFinally also runs after an error, so the flag resets even though onComplete,
                // with its reload, is skipped.
                restoring = false
                view.setLoading(false)
            }
            .subscribeBy(
                onNext = {
                    results.add(it.result)
                },
                onError = {
                    Timber.e(it)
                    when (it) {
                        is BillingManager.BillingUnsupportedException -> view.showMessage(R.string.store_features_not_supported_on_your_device)
                        is StatusRuntimeException -> view.showError(ApiError.from(it), ParkRequest.RestoreSubscriptionRequest())
                    }
                },
                onComplete = {
                    // Report the first failed restore result, if any, then reload the items
                    results.filterNot { it == SubscriptionResult.SUCCESS }.run {
                        // With no purchases, or only SUCCESS results, the list is empty and
                        // "restore completed" shows. For [SUCCESS, CHEAT, UNKNOWN] the first
                        // failure is CHEAT, which shows the permission-denied message.
                        if (isEmpty()) {
                            view.showMessage(R.string.restore_completed)
                        } else {
                            // Only the first failure is reported; later failures are not shown.
                            when (first()) {
                                SubscriptionResult.CHEAT -> view.showMessage(R.string.error_grpc_not_permission_denied_message)
                                SubscriptionResult.UNKNOWN -> view.showMessage(R.string.error_grpc_unknown_title)
                                else -> view.showMessage(R.string.error_grpc_unknown_title)
                            }
                        }
                    }
                    loadSubscriptionItems()
                }
            ).addTo(disposables)
    }

    private fun observeBilling() {
        // Setup errors become user messages for the two BillingManager exception types. Any other
        // error type is logged nowhere and shown nowhere.
        billingManager.setupResponseObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    Timber.d("setupResponsePublisher success")
                },
                onError = {
                    when (it) {
                        is BillingManager.BillingUnsupportedException -> {
                            view.showMessage(R.string.store_features_not_supported_on_your_device)
                        }
                        is BillingManager.BillingRestoreException -> {
                            view.showMessage(R.string.restore_failed)
                        }
                    }
                }
            ).addTo(disposables)

        // Each purchase update either starts billSubscription or, for a non-OK code or a missing
        // purchase, just hides the loading indicator.
        billingManager.updatedPurchases()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { purchaseUpdate ->
                    val purchase = purchaseUpdate.purchase
                    if (purchaseUpdate.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
                        // A purchase is sent to the server only when the response is OK and
                        // carries a purchase. The request keeps the JSON and signature so
                        // retry can resend it unchanged.
                        billSubscription(
                            ParkRequest.BillSubscriptionRequest(
                                originalJson = purchase.originalJson,
                                signature = purchase.signature
                            )
                        )
                    } else {
                        view.setLoading(false)
                    }
                },
                onError = {
                    Timber.e(it)
                    view.setLoading(false)
                }
            ).addTo(disposables)

        // Both billing streams are subscribed before the connection is started.
        billingManager.startConnection()
    }

    override fun onCancelSubscriptionClick() {
        Timber.d("onClickCancelSubscription")
        openSubscriptionManagement()
    }

    override fun onPrivacyPolicyClick() {
        Timber.d("onCLickPrivacyPolicy")
        when {
            restoring -> {
                view.showMessage(R.string.restoring)
            }
            subscriptionState != null -> {
                view.openPrivacyPolicy("https://comics-app.example/webview/privacy")
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // Billing observation is set up before items are requested.
        observeBilling()
        loadSubscriptionItems()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // clear() disposes current subscriptions but leaves the CompositeDisposable reusable.
        // Disposal triggers the doFinally blocks, so loading is hidden and restoring is reset.
        billingManager.endConnection()
        disposables.clear()
    }

    override fun onHowToBannerClicked() {
        Timber.d("onClickHowToSubscription")
        // Unlike the other link handlers, this one has no restoring check. It only needs a loaded
        // state and uses the monthly entry's help URL.
        subscriptionState?.run {
            view.openHowToSubscription(monthly.helpUrl)
        }
    }

    override fun updatePaymentMethod() {
        Timber.d("onUpdatePaymentMethodClicked")
        openSubscriptionManagement()
    }

    override fun onTermsClick() {
        Timber.d("onCLickTerm")
        when {
            restoring -> {
                view.showMessage(R.string.restoring)
            }
            subscriptionState != null -> {
                view.openTerms("https://comics-app.example/webview/terms")
            }
        }
    }

    override fun onSubscriptionClick(productId: String) {
        if (restoring) {
            view.showMessage(R.string.restoring)
        } else {
            Timber.d("onClickSubscription $productId")
            (view as? SubscriptionListActivity)?.run {
                billingManager.launchPurchaseFlow(this, productId, BillingClient.SkuType.SUBS)
            }
        }
    }

    override fun onTrialClick(itemId: Int) {
        if (restoring) {
            view.showMessage(R.string.restoring)
        } else {
            Timber.d("onClickTrial  $itemId")
            // A trial opens the episode with isTrial true and isSubscribe false.
            view.openEpisode(itemId, isTrial = true, isSubscribe = false, genre = productType)
        }
    }

    override fun onReadClick(itemId: Int) {
        if (restoring) {
            view.showMessage(R.string.restoring)
        } else {
            Timber.d("onClickRead $itemId")
            // Reading passes isTrial true, as a trial does, and differs only in isSubscribe being
            // true.
            view.openEpisode(itemId, isTrial = true, isSubscribe = true, genre = productType)
        }
    }

    override fun onRestoreSubscriptionClick() {
        Timber.d("onClickRestoreSubscription")
        if (restoring) {
            view.showMessage(R.string.restoring)
        } else {
            restorePurchases()
        }
    }

    /**
     * Each request type re-runs the operation that produced the error. BillSubscriptionRequest
     * reuses the stored purchase data; other requests are not this screen's.
     */
    override fun retry(request: ParkRequest) {
        // GetSubscriptionItems and Restore requests carry no data and simply rerun their
        // operation. BillSubscription resends the stored JSON and signature.
        when (request) {
            is ParkRequest.GetSubscriptionItemsRequest -> {
                loadSubscriptionItems()
            }
            is ParkRequest.BillSubscriptionRequest -> {
                billSubscription(request)
            }
            is ParkRequest.RestoreSubscriptionRequest -> {
                restorePurchases()
            }
            else -> Unit
        }
    }

    private fun billSubscription(request: ParkRequest.BillSubscriptionRequest) {
        // The use case gets the purchase's original JSON and signature.
        subscriptionUseCase.execute(request.originalJson, request.signature)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.setLoading(true) }
            .doFinally { view.setLoading(false) }
            .subscribeBy(onSuccess = {
                when (it.result) {
                    // On SUCCESS the items are reloaded so the view shows the new subscription.
                    // Other results show a message and leave the list unchanged.
                    SubscriptionResult.SUCCESS -> loadSubscriptionItems()
                    SubscriptionResult.CHEAT -> view.showMessage(R.string.error_grpc_not_permission_denied_message)
                    SubscriptionResult.UNKNOWN -> view.showMessage(R.string.error_grpc_unknown_title)
                    else -> view.showMessage(R.string.error_grpc_unknown_title)
                }
            }, onError = {
                view.showError(ApiError.from(it as StatusRuntimeException), request)
            }).addTo(disposables)
    }
}
