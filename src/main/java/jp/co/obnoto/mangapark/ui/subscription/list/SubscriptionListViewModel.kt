/*
 * Drives a subscription list screen: it loads subscription products from a server use case, prices
 * them with store details from BillingManager, and publishes the result as a SubscriptionState
 * through a StateFlow. One-off actions go out as SubscriptionEvent values through LiveData. At
 * construction it starts collecting billing setup results and purchase updates, connects billing,
 * then loads items. A completed purchase is sent to the server for verification and followed by a
 * reload, while restore queries subscription purchase history and sends each record to the server.
 * While a restore is running, most UI actions are replaced by a message event.
 */
package jp.co.obnoto.mangapark.ui.subscription.list

import android.app.Activity
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiError
import api.ResponseStatus
import billing.BillingError
import billing.BillingManager
import billing.BillingResult
import billing.ProductDetail
import catalog.Product
import catalog.ProductGroup
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import events.LoadStatus
import events.SpecialEvent
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.model.Event
import jp.co.obnoto.mangapark.model.TitleGenre
import jp.co.obnoto.mangapark.model.request.MangaViewerRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import responses.ResponseItem
import responses.SubscriptionResponse
import results.ApiResult
import summary.PurchaseSummary
import tracking.AnalyticsEvent
import tracking.SearchTrackEvent
import tracking.Tracker
import uistate.ProductSelection
import uistate.SubscriptionState
import usecases.BillSubscriptionUseCase
import usecases.GetSubscriptionItemsUseCase
import usecases.RestoreSubscriptionUseCase

/**
 * All state changes go through stateFlow.update and all events through eventLiveData.value. Both
 * are written from the caller or from viewModelScope coroutines, which run on the main dispatcher
 * that LiveData.setValue requires.
 */
@StabilityInferred(parameters = 0)
class SubscriptionListViewModel(
    private val billingManager: BillingManager,
    private val getSubscriptionItemsUseCase: GetSubscriptionItemsUseCase,
    private val billSubscriptionUseCase: BillSubscriptionUseCase,
    private val restoreSubscriptionUseCase: RestoreSubscriptionUseCase,
    private val tracker2: Tracker,
) : ViewModel() {
    /**
     * Single source of truth for the screen; only this class mutates it, and callers read it
     * through uiStateFlow.
     */
    private val stateFlow = MutableStateFlow(SubscriptionState())

    /**
     * Each event is wrapped in SpecialEvent and assigned to value, so a later event replaces an
     * earlier one the UI has not yet observed.
     */
    private val eventLiveData = MutableLiveData<SpecialEvent<SubscriptionEvent>>()
    val eventLiveDataView: LiveData<SpecialEvent<SubscriptionEvent>> = eventLiveData

    val uiStateFlow = stateFlow.asStateFlow()
    /**
     * True from the start of restorePurchaseFlow until its history query has been handled; read
     * only by runIfNotRestoring.
     */
    private var isRestoring = false

    /**
     * observeBillingState runs first, so the billing collectors and the connection are set up
     * before the first load calls queryProductDetails.
     */
    init {
        observeBillingState()
        loadSubscriptionItems(false)
    }

    /**
     * Takes the same productId, newBasePlanId and isUpgrade that purchaseProduct puts in a
     * StartPurchase event, plus an Activity this class does not hold. The outcome is not returned
     * here; purchase results are handled through purchaseUpdates in observeBillingState.
     */
    fun startPurchase(
        activity: Activity,
        productId: String,
        newBasePlanId: String,
        isUpgrade: Boolean,
    ) {
        viewModelScope.launch {
            billingManager.launchBillingFlow(activity, productId, newBasePlanId, isUpgrade)
        }
    }

    /**
     * Gate for user actions: while isRestoring is true, the action is dropped and a
     * dont_do_at_restoring message is emitted instead; otherwise the action runs at once.
     */
    private fun runIfNotRestoring(action: () -> Unit) {
        if (isRestoring) {
            eventLiveData.value = SpecialEvent(SubscriptionEvent.ShowMessage(R.string.dont_do_at_restoring))
        } else {
            action()
        }
    }

    /**
     * Not gated by runIfNotRestoring, so it still emits during a restore.
     */
    fun postEvent(event: Event) {
        eventLiveData.value = SpecialEvent(SubscriptionEvent.ShowEvent(event))
    }

    /**
     * Verifies a store purchase with the server using the purchase's original JSON and signature.
     */
    private fun handlePurchase(purchase: Purchase) {
        viewModelScope.launch {
            // Set to Idle before the call and to Loaded after it, whatever the outcome.
            stateFlow.update { state -> state.copy(loadStatus = LoadStatus.Idle) }
            val responseObj = billSubscriptionUseCase.execute(
                purchase.originalJson,
                purchase.signature,
            )
            // Only SUCCESS, CHEAT, UNKNOWN and UNRECOGNIZED statuses produce a reaction; any other
            // status falls to else and only resets the load status.
            if (responseObj is ApiResult.ApiResultSuccess) {
                when (responseObj.value.status) {
                    ResponseStatus.SUCCESS -> {
                        // Reads the summary before the reload below replaces it, so the tracked
                        // product comes from the list that was shown when buying.
                        notifyMatchedProduct(
                            purchase.products,
                            stateFlow.value.productSummary?.groups
                        )
                        loadSubscriptionItems(false)
                    }
                    ResponseStatus.CHEAT -> {
                        eventLiveData.value = SpecialEvent(SubscriptionEvent.ShowMessage(R.string.streetpass_invalid))
                    }
                    ResponseStatus.UNKNOWN, ResponseStatus.UNRECOGNIZED -> {
                        eventLiveData.value = SpecialEvent(SubscriptionEvent.ShowMessage(R.string.auth_fail))
                    }
                    else -> Unit
                }
            } else if (responseObj is ApiResult.ApiResultFailure) {
                // The retry closure calls handlePurchase again with the same purchase, so a retry
                // repeats the server verification.
                emitError(responseObj.error) { handlePurchase(purchase) }
            }
            stateFlow.update { state -> state.copy(loadStatus = LoadStatus.Loaded) }
        }
    }

    fun openUrl(url: String) {
        runIfNotRestoring {
            eventLiveData.value = SpecialEvent(SubscriptionEvent.OpenUrl(url))
        }
    }

    /**
     * Does not start billing itself; it emits StartPurchase carrying everything startPurchase
     * needs except the Activity.
     */
    fun purchaseProduct(
        productId: String,
        newBasePlanId: String,
        isUpgrade: Boolean,
    ) {
        runIfNotRestoring {
            eventLiveData.value = SpecialEvent(
                SubscriptionEvent.StartPurchase(
                    productId = productId,
                    newBasePlanId = newBasePlanId,
                    isUpgrade = isUpgrade,
                ),
            )
        }
    }

    fun openTerms() {
        runIfNotRestoring {
            eventLiveData.value = SpecialEvent(SubscriptionEvent.ShowTerms)
        }
    }

    /**
     * Same as openFreeChapter except for the third argument passed to MangaViewerRequest.create.
     */
    fun openChapter(chapterId: Int) {
        runIfNotRestoring {
            val request = MangaViewerRequest.create(
                chapterId,
                true,
                true,
                false,
                TitleGenre.MAGAZINE,
            )
            eventLiveData.value = SpecialEvent(SubscriptionEvent.OpenViewer(request))
        }
    }

    fun navigateToLogin() {
        runIfNotRestoring {
            eventLiveData.value = SpecialEvent(SubscriptionEvent.NavigateLogin)
        }
    }

    /**
     * If a restore is already running, this only emits a message, so two restores cannot overlap
     * through this entry point.
     */
    fun restorePurchases() {
        runIfNotRestoring {
            restorePurchaseFlow()
        }
    }

    fun reload() {
        loadSubscriptionItems(true)
    }

    /**
     * Unlike reload, clears the stored error first; the success path in processResponse does not
     * reset error, so this is the only method here that sets it to null.
     */
    fun refresh() {
        stateFlow.update { state -> state.copy(error = null) }
        loadSubscriptionItems(false)
    }

    fun openFreeChapter(chapterId: Int) {
        runIfNotRestoring {
            val request = MangaViewerRequest.create(
                chapterId,
                true,
                false,
                false,
                TitleGenre.MAGAZINE,
            )
            eventLiveData.value = SpecialEvent(SubscriptionEvent.OpenViewer(request))
        }
    }

    fun closeDialog() {
        runIfNotRestoring {
            eventLiveData.value = SpecialEvent(SubscriptionEvent.DismissDialog)
        }
    }

    /**
     * A showLoading value of true sets Loading and false sets Idle. Either way the load ends in
     * Loaded, set by processResponse or by the failure branch below.
     */
    internal fun loadSubscriptionItems(showLoading: Boolean = false) {
        viewModelScope.launch {
            stateFlow.update { state ->
                state.copy(
                    loadStatus =
                        if (showLoading) {
                            LoadStatus.Loading
                        } else {
                            LoadStatus.Idle
                        },
                )
            }
            val result = getSubscriptionItemsUseCase.execute()
            when (result) {
                is ApiResult.ApiResultSuccess -> {
                    processResponse(result.value)
                }
                is ApiResult.ApiResultFailure -> {
                    stateFlow.update { state ->
                        state.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = result.error,
                        )
                    }
                }
            }
        }
    }

    /**
     * Second stage of a load: asks the store for details of the server's products, and replaces
     * productSummary only when both calls succeed.
     */
    private suspend fun processResponse(response: SubscriptionResponse) {
        when (val billingResponseObj = billingManager.queryProductDetails(response.products)) {
            is BillingResult.Success -> {
                val products = response.products
                val productDetailsList = billingResponseObj.value
                val productGroups =
                    buildProductGroups(
                        response = response,
                        allProducts = products,
                        productDetailList = productDetailsList,
                    )

                // When the server asks for a selection, a ProductSelection is stored whose confirm
                // callback runs showRestoreLoading and whose cancel callback clears it. Otherwise
                // any earlier selection is set to null.
                val productSelection = if (response.needsProductSelection) {
                    ProductSelection(
                        onConfirm = { showRestoreLoading() },
                        onCancel = { stateFlow.update { it.copy(productSelection = null)} }
                    )
                } else {
                    null
                }

                stateFlow.update { state ->
                        state.copy(
                            loadStatus = LoadStatus.Loaded,
                            productSummary = PurchaseSummary.create(
                                response, productGroups
                            ),
                            productSelection = productSelection
                        )
                }
            }
            is BillingResult.Failure -> {
                // A store failure is recorded as ApiError.BillingFailure with the store's message,
                // so the UI sees it in the same error field as server failures; productSummary
                // keeps its previous value.
                stateFlow.update { state ->
                        state.copy(
                            loadStatus = LoadStatus.Loaded,
                            error = ApiError.BillingFailure(billingResponseObj.error.message),
                        )
                }
            }
        }
    }

    /**
     * Pairs each server product with its store detail and drops products that have no match. The
     * rest are bucketed by groupId in first-appearance order, and each group takes its items from
     * response.groupItems, or an empty list if that map has no entry.
     */
    private fun buildProductGroups(
        response: SubscriptionResponse,
        allProducts: List<Product>,
        productDetailList: List<ProductDetail>,
    ): List<ProductGroup> {
        return allProducts
            .mapNotNull { product ->
                if (uiStateFlow.value.isBasePlanMode) {
                    productDetailList.find {
                        it.productId == product.productId && it.basePlanId == product.basePlanId
                    }?.let {
                        product.copy(
                            price = "${it.price} / ${formatPeriodUnit(product.periodUnit)}",
                        )
                    }
                } else {
                    productDetailList.find { it.productId == product.productId }?.let {
                        product.copy(
                            price = "${it.price} / ${formatPeriodUnit(product.periodUnit)}",
                        )
                    }
                }
            }
            .groupBy(Product::groupId)
            .map { (groupId, groupProducts) ->
                ProductGroup(
                    products = groupProducts
                        .sortedWith(ProductOrdering()),
                    items = response.groupItems[groupId] ?: emptyList(),
                )
            }
    }

    /**
     * NONE yields an empty label, so the price string then ends in "/ ".
     */
    private fun formatPeriodUnit(periodUnit: Product.PeriodUnit) =
        when (periodUnit) {
            Product.PeriodUnit.ONE -> "月"
            Product.PeriodUnit.SIX -> "6カ月"
            Product.PeriodUnit.TWELVE -> "年"
            Product.PeriodUnit.NONE -> ""
        }

    /**
     * Sends the history records to the server one after another, since execute is awaited inside
     * map, then reports a single combined outcome.
     */
    private fun collectPurchaseHistory(purchases: List<PurchaseHistoryRecord>) {
        viewModelScope.launch {
            val result =
                purchases.map { record ->
                    restoreSubscriptionUseCase.execute(
                        record.originalJson,
                        record.signature,
                    )
                }
            // Any failure takes precedence: the first failure's error is shown with a retry that
            // resends all records, including those that already succeeded, and no reload follows.
            result
                .filterIsInstance<ApiResult.ApiResultFailure>()
                .takeIf { it.isNotEmpty() }
                ?.let {
                    emitError(it.first().error) { collectPurchaseHistory(purchases) }
                    return@launch
                }
            result
                .filterIsInstance<ApiResult.ApiResultSuccess<ResponseItem>>()
                .let {
                        // Checked in order: all SUCCESS, then any CHEAT, then any UNKNOWN or
                        // UNRECOGNIZED. For an empty history, all() is true, so the success
                        // message is shown. A mix of SUCCESS and other statuses that matches none
                        // of these emits nothing.
                        when {
                            isAllSuccess(it) -> {
                                eventLiveData.value =
                                    SpecialEvent(
                                        SubscriptionEvent.ShowMessage(
                                            R.string.purchase_submit_success,
                                        ),
                                    )
                            }
                            containsCheat(it) -> {
                                eventLiveData.value = SpecialEvent(SubscriptionEvent.ShowMessage(R.string.streetpass_invalid))
                            }
                            containsUnknown(it) || containsUnrecognized(it) -> {
                                eventLiveData.value = SpecialEvent(SubscriptionEvent.ShowMessage(R.string.auth_fail))
                            }
                        }
                    }
            // Reached on every path that did not return early, so the list reflects restored
            // subscriptions.
            loadSubscriptionItems(false)
        }
    }

    private fun containsCheat(results: List<ApiResult.ApiResultSuccess<ResponseItem>>): Boolean =
        results.any { it.value.status == ResponseStatus.CHEAT }

    private fun containsUnknown(results: List<ApiResult.ApiResultSuccess<ResponseItem>>): Boolean =
        results.any { it.value.status == ResponseStatus.UNKNOWN }

    private fun containsUnrecognized(results: List<ApiResult.ApiResultSuccess<ResponseItem>>): Boolean =
        results.any { it.value.status == ResponseStatus.UNRECOGNIZED }

    private fun isAllSuccess(results: List<ApiResult.ApiResultSuccess<ResponseItem>>): Boolean =
        results.all { it.value.status == ResponseStatus.SUCCESS }

    /**
     * Both collectors are launched before connect() is called, and each runs for the life of
     * viewModelScope.
     */
    private fun observeBillingState() {
        viewModelScope.launch {
            billingManager.billingResults.collect { result ->
                when (result) {
                    is BillingResult.Success -> {
                        go.a_2.a.a("setupResponseFlow success")
                        // A successful billing result only refreshes canRestore from
                        // billingManager.isRestorable.
                        stateFlow.update { state -> state.copy(canRestore = billingManager.isRestorable) }
                    }
                    is BillingResult.Failure -> {
                        val error = result.error
                        // Only network and unavailable-product errors are shown. Every other
                        // billing error hits return@collect, which skips just this emission and
                        // keeps collecting.
                        when (error) {
                            is BillingError.NetworkError -> {
                                eventLiveData.value = SpecialEvent(SubscriptionEvent.ShowMessage(R.string.network_failure_message))
                            }
                            is BillingError.ProductUnavailable -> {
                                eventLiveData.value = SpecialEvent(SubscriptionEvent.ShowMessage(R.string.purchase_propose_fail))
                            }
                            else -> return@collect
                        }
                    }
                }
            }
        }
        viewModelScope.launch {
            billingManager.purchaseUpdates.collect { result ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    result.purchase?.let { handlePurchase(it) }
                }
            }
        }
        billingManager.connect()
    }

    /**
     * Attaches retry to the error so the UI can rerun the failed operation, then emits ShowError.
     */
    private fun emitError(
        error: ApiError,
        retry: () -> Unit,
    ) {
        error.setOnRetry { retry() }
        eventLiveData.value = SpecialEvent(SubscriptionEvent.ShowError(error))
    }

    /**
     * Marks the restore as running and queries subscription history ("subs" is the Play Billing
     * product type for subscriptions). Records are handed to collectPurchaseHistory, which starts
     * its own coroutine for the server calls.
     */
    private fun restorePurchaseFlow() {
        viewModelScope.launch {
            stateFlow.update { state -> state.copy(loadStatus = LoadStatus.Idle) }
            isRestoring = true
            val result = billingManager.queryPurchaseHistory("subs")
            when (result) {
                is BillingResult.Success -> {
                    collectPurchaseHistory(result.value)
                }
                is BillingResult.Failure -> {
                    // Only network errors produce a message; other history failures end without
                    // one.
                    if (result.error is BillingError.NetworkError) {
                        eventLiveData.value = SpecialEvent(SubscriptionEvent.ShowMessage(R.string.network_failure_message))
                    }
                }
            }
            stateFlow.update { state -> state.copy(loadStatus = LoadStatus.Loaded) }
            // Cleared once the history query has been handled, letting gated actions run again.
            isRestoring = false
        }
    }

    /**
     * Used as the product-selection confirm callback; emits NavigateLogin unless a restore is
     * running.
     */
    private fun showRestoreLoading() {
        runIfNotRestoring {
            eventLiveData.value = SpecialEvent(SubscriptionEvent.NavigateLogin)
        }
    }

    /**
     * Finds the first group whose product id is among the purchase's product ids and tracks it.
     * Null groups or no match means nothing is tracked.
     */
    private fun notifyMatchedProduct(
        productIds: List<String>,
        groups: List<ProductGroup>?,
    ) {
        val matchedProduct = groups?.find { group -> group.product.productId in productIds }
        if (matchedProduct != null) {
            tracker2.track(
                SearchTrackEvent.ProductSelected(
                    productId = matchedProduct.product.productId,
                    productTitle = matchedProduct.product.title,
                ),
            )
        }
    }

    fun trackScreenView() {
        tracker2.trackScreen(AnalyticsEvent.SubscriptionListScreen)
    }

    /**
     * Tears down the billing connection opened in observeBillingState; nothing in this class calls
     * connect() again afterwards.
     */
    fun releaseBilling() {
        billingManager.destroy()
    }

    /**
     * Arguments are swapped in compareValues, so a higher periodUnit ordinal sorts first. For
     * example, ordinal 2 comes before ordinal 0, and ties keep their input order because
     * sortedWith is stable.
     */
    class ProductOrdering : Comparator<Product> {
        override fun compare(
            a: Product,
            b: Product,
        ): Int = compareValues(b.periodUnit.ordinal, a.periodUnit.ordinal)
    }
}
