/*
 * Turns the billing item list into Epoxy rows in a fixed order: the first time-sale item if there
 * is one, a reward row, a divider, each other item followed by a divider, then the tokutei row.
 * Each row's click goes straight to the presenter.
 */
package jp.co.obnoto.mangapark.view.billing

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.BillingRewardModel_
import jp.co.obnoto.mangapark.BillingTokuteiModel_
import jp.co.obnoto.mangapark.DividerModel
import jp.co.obnoto.mangapark.TimeSaleBillingModel_
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.view.billing.item.BillingItemModel

class BillingController(private val presenter: BillingContract): TypedEpoxyController<List<BillingItem>>() {

    override fun buildModels(data: List<BillingItem>?) {
        // Null data builds no rows, leaving the list empty.
        if (data == null) return

        buildTimeSaleBillingItem(data)

        BillingRewardModel_()
            .id("billingReward")
            .onClickListener { v ->
                presenter.onRewardClicked()
            }
            .addTo(this)

        // Divider ids come from the number of models added so far, so each one is unique. With a
        // time-sale item this divider gets id 2; without one it gets id 1.
        DividerModel()
            .id(this.modelCountBuiltSoFar)
            .addTo(this)

        buildNoTimeSaleBillingItems(data)

        BillingTokuteiModel_()
            .id("billingTokutei")
            .onClickListener { v ->
                presenter.onTokuteiClicked()
            }
            .addTo(this)
    }

    private fun buildNoTimeSaleBillingItems(data: List<BillingItem>) {
        val noTimeSaleBillingItems = data.filter { !it.isTimeSale }
        noTimeSaleBillingItems
            .forEachIndexed { index, it ->
                BillingItemModel(it)
                    .id("billingItemView_$index")
                    .onItemClick { billingItem ->
                        presenter.purchase(billingItem)
                    }
                    .addTo(this)

                DividerModel()
                    .id(this.modelCountBuiltSoFar)
                    .addTo(this)
            }
    }

    private fun buildTimeSaleBillingItem(data: List<BillingItem>) {
        // Only the first time-sale item is shown. Any later ones are dropped here and also
        // excluded by the filter in buildNoTimeSaleBillingItems.
        val item = data.firstOrNull { it.isTimeSale }
        item?.let {
            TimeSaleBillingModel_()
                .id("billingTimeSale${it.productId}")
                .item(it)
                .onClickListener { v ->
                    presenter.purchase(it)
                }
                .addTo(this)
        }
    }
}
