package jp.co.obnoto.mangapark.stub

import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File
import proto.api.billing.BillRequest
import proto.api.billing.BillResponse
import proto.api.billing.BillingItem
import proto.api.billing.BillingItemsRequest
import proto.api.billing.BillingItemsResponse
import proto.api.billing.BillingResult
import proto.api.billing.BillingServiceGrpc
import proto.api.billing.CoinLog
import proto.api.billing.CoinLogRequest
import proto.api.billing.CoinLogResponse
import proto.api.billing.Reward
import proto.api.billing.RewardRequest
import proto.api.billing.RewardResponse
import proto.api.billing.RewardServiceGrpc
import proto.api.billing.RewardTopRequest
import proto.api.billing.RewardTopResponse
import proto.api.park.Coin
import proto.model.search.Common

/** The coin shop's items, the coin log's history before this run and the rewards (stubs/server/data/billing.json). */
data class BillingData(val items: List<ItemData>, val coinLog: List<CoinLogData>, val rewards: List<RewardData>) {
    data class ItemData(
        val productId: String,
        val eventCoin: Int,
        val eventCoinName: String,
        val paidCoin: Int,
        val paidCoinName: String,
        val paidCoinPriceForTimeSale: String,
        val pr: String,
        val onceFlag: Boolean,
        val limit: String,
        val expireAt: String,
        val timeSalePr: String
    )
    data class CoinLogData(val bonus: Int, val premium: Int, val date: Long)
    data class RewardData(val id: Int, val name: String, val description: String, val destination: String, val bonusCoin: Int)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/billing.json"): BillingData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, BillingData::class.java) }
    }
}

/**
 * The coin shop, the coin log and the rewards of the one account. A store purchase is credited
 * only when the server can check the store's signature, and this stand-in holds no store key: every
 * purchase it is handed is answered CHEAT and brings no coins. The coin log is the shipped history
 * followed by the Wallet's movements, newest first. Each reward can be received once; it adds its
 * bonus coins to the Wallet.
 */
class BillingService(private val data: BillingData, private val start: StartService, private val wallet: Wallet) {
    private val received = mutableSetOf<Int>()

    private fun items(): BillingItemsResponse = BillingItemsResponse.newBuilder()
        .addAllItems(data.items.map {
            BillingItem.newBuilder().setProductId(it.productId).setEventCoin(it.eventCoin).setEventCoinName(it.eventCoinName)
                .setPaidCoin(it.paidCoin).setPaidCoinName(it.paidCoinName).setPaidCoinPriceForTimeSale(it.paidCoinPriceForTimeSale)
                .setPr(it.pr).setOnceFlag(it.onceFlag).setLimit(it.limit).setExpireAt(it.expireAt).setTimeSalePr(it.timeSalePr)
                .build()
        })
        .build()

    private fun verify(request: BillRequest): BillResponse = BillResponse.newBuilder()
        .setResult(BillingResult.CHEAT)
        .setCommon(Common.newBuilder().setReceive(Coin.getDefaultInstance()))
        .build()

    private fun coinLog(): CoinLogResponse {
        val logs = data.coinLog.map { Wallet.Movement(it.bonus, it.premium, it.date) } + wallet.movements()
        return CoinLogResponse.newBuilder()
            .addAllCoinLogs(logs.reversed().map { CoinLog.newBuilder().setBonus(it.bonus).setPremium(it.paid).setDate(it.date).build() })
            .build()
    }

    private fun BillingData.RewardData.toProto(): Reward = Reward.newBuilder()
        .setId(id).setName(name).setDescription(description).setDestination(destination).setBonusCoin(bonusCoin).build()

    @Synchronized
    private fun receive(request: RewardRequest): RewardResponse {
        val reward = data.rewards.firstOrNull { it.id == request.rewardId }
            ?: throw Status.NOT_FOUND.withDescription("no reward ${request.rewardId}").asRuntimeException()
        if (!received.add(reward.id)) throw Status.ALREADY_EXISTS.withDescription(ALREADY_RECEIVED).asRuntimeException()
        wallet.addBonus(reward.bonusCoin)
        return RewardResponse.newBuilder().setReward(reward.toProto()).setCoin(wallet.coin()).build()
    }

    fun services(): List<BindableService> = listOf(
        object : BillingServiceGrpc.BillingServiceImplBase() {
            override fun getBillingItems(request: BillingItemsRequest, observer: StreamObserver<BillingItemsResponse>) =
                start.answer(observer) { items() }

            override fun bill(request: BillRequest, observer: StreamObserver<BillResponse>) =
                start.answer(observer) { verify(request) }

            override fun getCoinLog(request: CoinLogRequest, observer: StreamObserver<CoinLogResponse>) =
                start.answer(observer) { coinLog() }
        },
        object : RewardServiceGrpc.RewardServiceImplBase() {
            override fun getRewardTop(request: RewardTopRequest, observer: StreamObserver<RewardTopResponse>) =
                start.answer(observer) { RewardTopResponse.newBuilder().addAllRewards(data.rewards.map { it.toProto() }).build() }

            override fun receiveReward(request: RewardRequest, observer: StreamObserver<RewardResponse>) =
                start.answer(observer) { receive(request) }
        }
    )

    companion object {
        const val ALREADY_RECEIVED = "このリワードは受け取り済みです"
    }
}
