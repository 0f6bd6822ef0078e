/*
 * Runs in-app billing checks and notification setup for a screen, driven by its lifecycle. On
 * resume it collects the billing manager's setup results and starts the connection. Each
 * successful setup queries in-app purchases. Purchased ones are verified through a use case, then
 * acknowledged once the billing items are loaded, and matching items are logged to the tracker.
 * Any failure is posted to state with a lambda that reruns the failed step. On create,
 * notification settings are loaded and registered again, and on pause the billing manager is
 * destroyed.
 */
package jp.co.obnoto.mangapark.ui.top

import action.TopActions
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiResult
import api.flatMap
import bill.BillUseCase
import bill.GetBillingItemsUseCase
import billing.BillingManager
import billing.BillingResult
import billing.QueryPurchasesResult
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import entity.BillingItemsEntity
import event.SpecialEvent
import jp.co.obnoto.mangapark.model.BillingItem
import kotlinx.coroutines.launch
import logging.Logger
import notification.GetNotificationSettingsUseCase
import notification.RegisterNotificationSettingsUseCase
import purchases.PurchaseQuery
import tracking.SearchTrackEvent
import tracking.Tracker

/**
 * Methods of TopActions come from the delegate passed in. The lifecycle overrides only run once
 * this object is added as an observer of a lifecycle.
 */
class TopViewModel(
    delegate: TopActions,
    private val billingManager: BillingManager,
    private val billUseCase: BillUseCase,
    private val getBillingItemsUseCase: GetBillingItemsUseCase,
    private val getNotificationSettingsUseCase: GetNotificationSettingsUseCase,
    private val registerNotificationSettingsUseCase: RegisterNotificationSettingsUseCase,
    private val tracker2: Tracker
) : ViewModel(), DefaultLifecycleObserver, TopActions by delegate {

    private val stateData = MutableLiveData<SpecialEvent<TopEvent>>()
    /**
     * Read-only view of the events; each event is wrapped in SpecialEvent.
     */
    val state = stateData as LiveData<SpecialEvent<TopEvent>>

    /**
     * Billing items are fetched before acknowledging, so a failed fetch stops the purchase from
     * being acknowledged at all.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        viewModelScope.launch {
            val billingItemsRes = getBillingItemsUseCase()
            val billingItems = when (billingItemsRes) {
                is ApiResult.Success -> {
                    billingItemsRes
                }
                is ApiResult.Failure -> {
                    val message = billingItemsRes.message

                    // The retry lambda reruns the whole method, starting again from the item
                    // fetch.
                    stateData.value = SpecialEvent(TopEvent.ApiFailure(message) {
                        acknowledgePurchase(purchase)
                    })
                    return@launch
                }
            }
            val acknowledgePurchaseRes = billingManager.purchaseAcknowledge(purchase)
            when (acknowledgePurchaseRes) {
                is BillingResult.Success -> {
                    // Tracking happens only when the response code is OK; any other code ends the
                    // flow with no event posted.
                    if ((acknowledgePurchaseRes.value as QueryPurchasesResult).responseCode == BillingClient.BillingResponseCode.OK) {
                        // Both calls get the same sku list and items, so each matching item logs
                        // both a PurchasedItem and a RestoredItem event.
                        trackPurchasedItems(
                            (acknowledgePurchaseRes.value as QueryPurchasesResult).purchase.skus,
                            (billingItems.value as BillingItemsEntity).items
                        )
                        trackRestoredItems(
                            (acknowledgePurchaseRes.value as QueryPurchasesResult).purchase.skus,
                            (billingItems.value as BillingItemsEntity).items
                        )
                    }
                }
                is BillingResult.Failure -> {
                    stateData.value = SpecialEvent(TopEvent.BillingFailure(acknowledgePurchaseRes.message) {
                        acknowledgePurchase(purchase)
                    })
                }
            }
        }
    }

    private fun verifyPurchase(purchase: Purchase) {
        viewModelScope.launch {
            // Acknowledgement is reached only after this verification succeeds; on failure the
            // retry reruns verification alone.
            val verifyPurchaseRes = billUseCase(
                purchase.originalJson,
                purchase.signature
            )
            when (verifyPurchaseRes) {
                is ApiResult.Success -> {
                    acknowledgePurchase(purchase)
                }
                is ApiResult.Failure -> {
                    stateData.value = SpecialEvent(TopEvent.ApiFailure(verifyPurchaseRes.message) {
                        verifyPurchase(purchase)
                    })
                }
            }
        }
    }

    private fun queryPurchases() {
        viewModelScope.launch {
            // Only the INAPP sku type is queried here.
            val queryPurchasesRes = billingManager.queryPurchases(BillingClient.SkuType.INAPP)
            when (queryPurchasesRes) {
                is BillingResult.Success -> {
                    val result = ((queryPurchasesRes.value as PurchaseQuery).result)
                    // A non-OK code ends the query silently, with no event for the view.
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) return@launch
                    for (purchase in (queryPurchasesRes.value as PurchaseQuery).purchases) {
                        // PENDING purchases are only logged, and any other state falls through
                        // with no action.
                        when (purchase.purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> verifyPurchase(purchase)
                            Purchase.PurchaseState.PENDING -> Logger.log("PENDING is no operation")
                        }
                    }
                }
            }
        }
    }

    private fun loadNotificationSettings() {
        viewModelScope.launch {
            // Re-registers the stored settings; nothing happens when loading failed.
            val notificationSettings = getNotificationSettingsUseCase().flatMap()
            notificationSettings?.let {
                registerNotificationSettingsUseCase(it)
            }
        }
    }

    private fun observeBillingConnection() {
        viewModelScope.launch {
            // collect suspends, so each call leaves a collector running until viewModelScope is
            // cancelled.
            billingManager.setupResponseFlow.collect {
                when (it) {
                    is BillingResult.Success -> {
                        Logger.log("setupResponseFlow success")

                        // Every Success emission starts a fresh purchase query; Failure emissions
                        // are ignored.
                        queryPurchases()
                    }
                    is BillingResult.Failure -> {}
                }
            }
        }
        // Called after the collector is launched.
        billingManager.startConnection()
    }

    private fun trackPurchasedItems(
        purchases: List<String>,
        billingItems: List<BillingItem>
    ) {
        // Keeps the items whose id appears among the skus. For example, skus [a, c] and items a,
        // b, c log a and c with their prices. An item listed twice is logged twice.
        billingItems.filter { item ->
            purchases.contains(item.id)
        }.forEach { purchasedItem ->
            tracker2.log(SearchTrackEvent.PurchasedItem(
                purchasedItem.id,
                purchasedItem.price
            ))
        }
    }

    private fun trackRestoredItems(
        purchases: List<String>,
        billingItems: List<BillingItem>
    ) {
        billingItems.filter { item ->
            purchases.contains(item.id)
        }.forEach { restoredItem ->
            tracker2.log(SearchTrackEvent.RestoredItem(
                restoredItem.id,
                restoredItem.price
            ))
        }
    }

    fun onTrackSkuOne() {
        tracker2.log(SearchTrackEvent.TrackSkuOne)
    }

    fun onTrackSkuTwo() {
        tracker2.log(SearchTrackEvent.TrackSkuTwo)
    }

    fun onTrackSkuThree() {
        tracker2.log(SearchTrackEvent.TrackSkuThree)
    }

    fun onTrackSkuFour() {
        tracker2.log(SearchTrackEvent.TrackSkuFour)
    }

    fun onTrackSkuFive() {
        tracker2.log(SearchTrackEvent.TrackSkuFive)
    }

    /**
     * These forward to TopActions methods that come from the delegate.
     */
    fun onStartApp() = onDispose()

    fun onRefreshNotifications() = onRetry()

    fun onOpenStore() = onTapBanner()

    fun onOpenLibrary() = onTapNews()

    fun onOpenMenu() = onRefresh()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        // Runs once for each onCreate of the observed lifecycle.
        loadNotificationSettings()
    }

    override fun onResume(owner: LifecycleOwner) {
        observeBillingConnection()
    }

    override fun onPause(owner: LifecycleOwner) {
        // The billing manager is torn down on every pause; the next onResume sets up a new
        // connection and collector.
        billingManager.destroy()
    }
}
