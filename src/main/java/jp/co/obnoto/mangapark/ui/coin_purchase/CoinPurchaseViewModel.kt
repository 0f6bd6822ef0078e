/*
 * Runs the coin purchase screen by combining two sources: the item catalogue from the API, which
 * is priced from store product details, and Google Play billing callbacks. UI state goes out as a
 * StateFlow, and one-shot screen events go out as SpecialEvent LiveData. Calling observeData
 * starts collectors on the billing manager's response flow and on its purchase updates, then
 * connects. A successful connection queries owned purchases and loads items. Each purchased update
 * is verified with the server, then consumed, then followed by a success message, an item reload
 * and tracking; failures offer a retry dialog held in the state.
 */
package jp.co.obnoto.mangapark.ui.coin_purchase

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiError
import api.PurchaseStatus
import billing.BillingError
import billing.BillingManager
import billing.BillingResult
import billing.valueOrNull
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import common.LoadStatus
import common.SpecialEvent
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.BillingItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import logging.AppLog
import response.ItemsResponse
import result.ApiResult
import state.ActionEvent
import state.ErrorState
import state.TitleListState
import tracking.AnalyticsEvent
import tracking.AnalyticsScreen
import tracking.Tracker
import usecase.BillUseCase
import usecase.GetBillingItemsUseCase

/**
 * Collaborators are injected, and every coroutine runs in viewModelScope, so all work is cancelled
 * when the ViewModel is cleared.
 */
class CoinPurchaseViewModel(
    private val billingManager: BillingManager,
    private val getBillingItemsUseCase: GetBillingItemsUseCase,
    private val tracker2: Tracker,
    private val billUseCase: BillUseCase
) : ViewModel() {

    private val mutableState = MutableStateFlow(TitleListState())
    val state: StateFlow<TitleListState> = mutableState.asStateFlow()

    private val mutableEvent = MutableLiveData<SpecialEvent<CoinPurchaseEvent>>()
    val event: LiveData<SpecialEvent<CoinPurchaseEvent>> = mutableEvent

    /**
     * Holds the priced items from the last successful load and is read only by the tracking
     * helpers; it starts empty, so tracking before a load records nothing.
     */
    private var items: List<BillingItem>? = listOf()
    /**
     * Set to true only after the response flow reports a Cancelled billing error. Once true,
     * onItemSelected shows the in-progress message instead of asking for confirmation.
     */
    private var purchaseInProgress = false

    /**
     * Call once per screen, because each call launches two more collectors and connects again.
     */
    fun observeData() {
        startObserving()
    }

    fun onRestoreClicked() {
        tracker2.track(AnalyticsEvent.RestoreClick)
        mutableEvent.value = SpecialEvent(CoinPurchaseEvent.Restore)
    }

    fun onDialogDismissed() {
        mutableEvent.value = SpecialEvent(CoinPurchaseEvent.DismissDialog)
    }

    fun openTokuteiWebview() {
        mutableEvent.value = SpecialEvent(
            CoinPurchaseEvent.OpenUrl("https://comics.example/webview/tokutei")
        )
    }

    fun navigateBack() {
        mutableEvent.value = SpecialEvent(CoinPurchaseEvent.NavigateBack)
    }

    private fun postSuccessMessage() {
        mutableEvent.value = SpecialEvent(CoinPurchaseEvent.ShowMessage(R.string.coin_purchase_success))
    }

    private fun postErrorMessage() {
        mutableEvent.value = SpecialEvent(CoinPurchaseEvent.ShowMessage(R.string.coin_purchase_failed))
    }

    /**
     * Does not start billing itself; the screen is expected to confirm and then call
     * launchPurchaseFlow with the same item.
     */
    fun onItemSelected(billingItem: BillingItem) {
        if (purchaseInProgress) {
            mutableEvent.value = SpecialEvent(CoinPurchaseEvent.ShowMessage(R.string.coin_purchase_in_progress))
        } else {
            mutableEvent.value = SpecialEvent(CoinPurchaseEvent.ConfirmPurchase(billingItem))
        }
    }

    fun launchPurchaseFlow(activity: Activity, billingItem: BillingItem) {
        viewModelScope.launch {
            billingManager.launchBillingFlow(activity, billingItem.productId)
        }
    }

    fun trackScreenView() {
        tracker2.trackScreen(AnalyticsScreen.CoinPurchase)
    }

    /**
     * Clears the previous API error before loading, so the error view goes away while the
     * non-full-screen load runs.
     */
    fun reloadItems() {
        mutableState.update {
            it.copy(apiError = null)
        }
        loadItems()
    }

    fun refreshItems() {
        loadItems(true)
    }

    /**
     * A full-screen load shows Loading, while other loads stay Idle so existing content remains
     * visible. Both paths end in Loaded. A failure keeps the previous response in the state and
     * only sets apiError.
     */
    fun loadItems(isFullScreenLoad: Boolean = false) {
        mutableState.update { it.copy(
            loadStatus = if (isFullScreenLoad) LoadStatus.Loading else LoadStatus.Idle
        ) }
        viewModelScope.launch {
            // Items are only shown once their store prices are known
            val result = when (val itemsResult = getBillingItemsUseCase()) {
                is ApiResult.Success -> mapItemsResponse(itemsResult.value)
                is ApiResult.Failure -> itemsResult
            }
            when (result) {
                is ApiResult.Success -> {
                    val response = result.value
                    // Cached here so that purchase and restore tracking can look up the price
                    // shown to the user.
                    items = response.items
                    mutableState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            response = response
                        )
                    }
                }
                is ApiResult.Failure -> {
                    mutableState.update {
                        it.copy(
                            loadStatus = LoadStatus.Loaded,
                            apiError = result.error
                        )
                    }
                }
            }
        }

    }

    /**
     * Returns only the API items that have a matching store product, with the price taken from the
     * store. For example, if the API lists A and B and the store returns details only for A, the
     * result holds just A with the store's price. If the product query fails, the result becomes
     * an ApiError.Billing failure.
     */
    private suspend fun mapItemsResponse(itemsResponse: ItemsResponse): ApiResult<ItemsResponse> {
        return when (val skuResult = billingManager.querySkuDetails(itemsResponse.items.map { it.productId })) {
            is BillingResult.Success -> {
                val newItems = itemsResponse.items.mapNotNull { item ->
                    skuResult.value
                        .firstOrNull { it.sku == item.productId }
                        ?.let { item.copy(
                            price = it.price
                        ) }
                }
                ApiResult.Success(itemsResponse.copy(items = newItems))
            }
            is BillingResult.Failure -> {
                ApiResult.Failure(ApiError.Billing(message = skuResult.error.message))
            }
        }
    }

    /**
     * Both collectors are launched before connect is called; connection results then arrive on the
     * first collector.
     */
    private fun startObserving() {
        viewModelScope.launch {
            billingManager.responseFlow.collect { response ->
                if (response is BillingResult.Success) {
                    AppLog.debug("setupResponseFlow success")
                    fetchPurchases()
                    // Runs beside fetchPurchases rather than after it, so items appear even while
                    // owned purchases are still being verified.
                    loadItems()
                } else if (response is BillingResult.Failure && response.error is BillingError.Cancelled) {
                    mutableEvent.value = SpecialEvent(CoinPurchaseEvent.ShowMessage(R.string.coin_purchase_in_progress))
                    purchaseInProgress = true
                }
            }
        }
        viewModelScope.launch {
            // Updates with a non-OK code or no purchase are ignored. Purchase states other than
            // PURCHASED and PENDING fall through without any action.
            billingManager.getPurchaseUpdates().collect { response ->
                if (response.responseCode == BillingClient.BillingResponseCode.OK) {
                    val purchase = response.purchase
                    if (purchase != null) {
                        when (purchase.purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> {
                                verifyPurchase(purchase)
                            }
                            Purchase.PurchaseState.PENDING -> {
                                mutableState.update {
                                    // The ActionEvent clears itself from the state when it is
                                    // invoked, so the UI handles it once.
                                    it.copy(event = ActionEvent {
                                        mutableState.update {
                                            it.copy(event = null)
                                        }
                                    })
                                }
                                // Pending purchases are tracked at this point; completed ones are
                                // tracked as restore events in consumePurchase.
                                trackPurchaseEvents(purchase.products)
                            }
                        }
                    }
                }
            }
        }
        billingManager.connect()
    }

    /**
     * Verifies every owned purchase first. If any verification fails, nothing is consumed and an
     * error message is shown. Only when every consume succeeds does it post success and reload
     * items; a single consume failure replaces the success message with the error message.
     */
    private suspend fun fetchPurchases() {
        val purchases = queryPurchases()
        purchases ?: return



        val responses = purchases.map {
            billUseCase.verify(it.originalJson, it.signature) to it
        }

        if (responses.any { it.first is ApiResult.Failure }) {
            postErrorMessage()
            return
        }

        val consumeResults = responses
            .filter { it.first is ApiResult.Success }
            .map { billingManager.consume(it.second) }

        if (consumeResults.any { it is BillingResult.Failure }) {
            postErrorMessage()
            return
        }
        postSuccessMessage()
        loadItems()
    }

    // Returns the purchased in-app items, or null when the query failed or found none
    private suspend fun queryPurchases(): List<Purchase>? {
        val result = billingManager.queryPurchasesAsync(BillingClient.SkuType.INAPP)
        // valueOrNull yields null for a failed result, which makes isOk false, so both a failed
        // call and a non-OK response code return null.
        val isOk = result.valueOrNull()?.billingResult?.responseCode == BillingClient.BillingResponseCode.OK
        return when {
            isOk && result is BillingResult.Success -> {
                result.value.purchasesList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.takeIf { it.isNotEmpty() }
            }
            else -> {
                null
            }
        }
    }

    /**
     * The trailing Loaded update runs once consumePurchase has only launched its job, not once
     * consumption ends; consumePurchase sets Loaded again when it finishes.
     */
    private fun verifyPurchase(purchase: Purchase) {
        mutableState.update {
            it.copy(loadStatus = LoadStatus.Idle)
        }
        viewModelScope.launch {
            when (val verifyApiResult = billUseCase.verify(purchase.originalJson, purchase.signature)) {
                is ApiResult.Success -> when (verifyApiResult.value.status) {
                    PurchaseStatus.SUCCESS  -> {
                        consumePurchase(purchase)
                    }
                    // The server rejected this purchase, so a try-again message is shown without a
                    // retry action and the purchase is not consumed.
                    PurchaseStatus.CHEAT -> {
                        mutableEvent.value = SpecialEvent(CoinPurchaseEvent.ShowMessage(R.string.txt_error_try_again))
                    }
                    else -> showErrorWithRetry {
                        verifyPurchase(purchase)
                    }
                }
                is ApiResult.Failure -> showErrorWithRetry {
                    verifyPurchase(purchase)
                }
            }
            mutableState.update {
                it.copy(loadStatus = LoadStatus.Loaded)
            }
        }
    }


    private fun consumePurchase(purchase: Purchase) {
        mutableState.update {
            it.copy(loadStatus = LoadStatus.Idle)
        }
        viewModelScope.launch {
            when (val result = billingManager.consume(purchase)) {
                is BillingResult.Success -> {
                    // A Success wrapper can still carry a non-OK store code, which is treated as a
                    // failure and offers a retry.
                    if (result.value.responseCode == BillingClient.BillingResponseCode.OK) {
                        postSuccessMessage()
                        loadItems()
                        // Tracks with the purchase's skus against the cached items, so a product
                        // missing from the last load is not tracked.
                        trackRestoreEvents(purchase.skus)
                    } else {
                        showErrorWithRetry {
                            consumePurchase(purchase)
                        }
                    }
                }
                is BillingResult.Failure -> {
                    showErrorWithRetry {
                        consumePurchase(purchase)
                    }
                }
            }
            mutableState.update {
                it.copy(loadStatus = LoadStatus.Loaded)
            }
        }
    }

    /**
     * Only one error dialog is held in the state, so a later failure replaces an earlier one. Both
     * actions clear it; retry clears it before rerunning the operation, so a repeated failure can
     * show a fresh dialog.
     */
    private fun showErrorWithRetry(retry: () -> Unit) {
        mutableState.update {
            it.copy(errorState = ErrorState(
                error = ApiError.Message(message = "購入処理に失敗しました"),
                retry = {
                    mutableState.update { it.copy(errorState = null) }
                    retry()
                },
                dismiss = {
                    mutableState.update { it.copy(errorState = null) }
                }
            ))
        }

    }

    /**
     * Matches by product id against the cached items. A null cache skips tracking, and ids not in
     * the cache are ignored.
     */
    private fun trackPurchaseEvents(trackProductIds: List<String>) {
        items?.filter { trackProductIds.contains(it.productId) }?.forEach { item ->
            tracker2.track(
                AnalyticsEvent.PurchaseItem(item.productId, item.price)
            )
        }
    }

    private fun trackRestoreEvents(trackProductIds: List<String>) {
        items?.filter { trackProductIds.contains(it.productId) }?.forEach { item ->

            tracker2.track(
                AnalyticsEvent.RestoreItem(item.productId, item.price)
            )
        }
    }

    /**
     * Must be called by the owner when the screen is done; nothing else here releases the billing
     * connection.
     */
    fun destroyBilling() {
        billingManager.destroy()
    }
}
