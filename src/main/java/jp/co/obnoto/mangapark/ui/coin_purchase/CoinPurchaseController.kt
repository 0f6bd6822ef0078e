/*
 * Turns each CoinPurchaseUiState into the coin purchase list in a fixed order: the first-launch
 * time sale with a spacer, the time-sale rows, a reward row, a divider, the regular billing items
 * each followed by a divider, a subscription banner and the TokuteiLinkModel link. Every tap is
 * handed to CoinPurchaseViewModel, and the controller keeps no state of its own. The reward,
 * divider, banner and link rows are built even when every item list is empty.
 */
package jp.co.obnoto.mangapark.ui.coin_purchase

import coinstate.CoinPurchaseUiState
import com.airbnb.epoxy.TypedEpoxyController
import commonmodels.DividerModel
import commonmodels.VerticalSpaceModel
import entity.BillingItem
import itemmodels.CoinPurchaseItemModel
import itemmodels.CoinRewardModel
import itemmodels.CoinTimeSaleModel
import itemmodels.SubscriptionBannerModel
import itemmodels.TokuteiLinkModel
import timesale.FirstLaunchTimeSaleModel

class CoinPurchaseController(private val viewModel: CoinPurchaseViewModel) :
    TypedEpoxyController<CoinPurchaseUiState>() {

    override fun buildModels(page: CoinPurchaseUiState?) {
        // A null state builds no models, so the list shows nothing.
        val data = page ?: return
        // 初回起動時タイムセール
        if (data.firstLaunchTimeSaleItems.isNotEmpty()) {
            FirstLaunchTimeSaleModel(data.firstLaunchTimeSaleItems).apply {
                id("coin purchase first launch time sale view")
                onSelectCoinAction { item: BillingItem -> viewModel.onClickBillingItem(item) }
            }.addTo(this)

            VerticalSpaceModel().apply {
                id("bottom space of first launch time sale")
                padding(8)
            }.addTo(this)
        }

        // タイムセール
        data.timeSaleItems.forEach { coinPurchaseItem ->
            CoinTimeSaleModel().apply {
                // The id is keyed by productId, so each time-sale row keeps its identity across
                // rebuilds.
                id("coin purchase time sale ${coinPurchaseItem.productId}")
                item(coinPurchaseItem)
                clickListener{ _ ->
                    viewModel.onClickBillingItem(coinPurchaseItem)
                }
            }.addTo(this)
        }

        // 報酬
        CoinRewardModel().apply {
            id("coin purchase reward")
            clickListener { _ ->
                viewModel.onClickReward()
            }
        }.addTo(this)

        // Dividerを描画
        DividerModel().apply {
            id("between reward and items")
        }.addTo(this)

        // コイン購入アイテム
        data.billingItems
            .filterNot { it.isTimeSale }
            .forEachIndexed { index, coinPurchaseItem ->
                CoinPurchaseItemModel().apply {
                    // The index counts only the items left after filtering, so the third non-sale
                    // item gets id "coinPurchaseItem: 2", and its id shifts if an earlier item
                    // appears or disappears.
                    id("coinPurchaseItem: $index")
                    coinPurchaseData(coinPurchaseItem)
                    clickListener { _ ->
                        viewModel.onClickBillingItem(coinPurchaseItem)
                    }
                }.addTo(this)

                // A divider follows every item, the last one included, just before the banner.
                DividerModel().apply {
                    id("coin purchase item divider $index")
                }.addTo(this)
            }

        // サブスクリプションバナーを描画
        SubscriptionBannerModel().apply {
            id("subscriptionBanner")
            clickListener { _ ->
                viewModel.onClickSubscriptionBanner()
            }
        }.addTo(this)

        // 特商法表示
        TokuteiLinkModel().apply {
            id("coin purchase tokutei")

            // 特定商取引リンクタップ時
            tapRegulationLink { _ ->
                viewModel.onClickTokutei()
            }
        }.addTo(this)
    }
}
