package bill

import io.reactivex.Single
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.repository.BillingRepository
import proto.api.billing.BillResponse

/** The coin shop's items. */
class GetBillingItemsUseCase(private val repository: BillingRepository) {

    data class BillingItems(val items: List<BillingItem>)

    fun execute(): Single<BillingItems> = Single.fromCallable {
        BillingItems(repository.items().itemsList.map { it.toModel() })
    }

    private fun proto.api.billing.BillingItem.toModel() = BillingItem(
        productId = productId,
        eventCoin = eventCoin,
        eventCoinName = eventCoinName,
        paidCoin = paidCoin,
        paidCoinName = paidCoinName,
        paidCoinPriceForTimeSale = paidCoinPriceForTimeSale,
        pr = pr,
        onceFlag = onceFlag,
        limit = BillingItem.PurchaseLimit.values().firstOrNull { it.name == limit } ?: BillingItem.PurchaseLimit.UNRECOGNIZED,
        expireAt = expireAt,
        timeSalePr = timeSalePr
    )
}

/** Hands a store purchase to the server, which checks it and credits its coins. */
class BillingUseCase(private val repository: BillingRepository) {
    fun execute(originalJson: String, signature: String): Single<BillResponse> =
        Single.fromCallable { repository.bill(originalJson, signature) }
}
