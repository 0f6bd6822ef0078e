/*
 * Turns a SubscriptionState into the rows of the subscription list, top to bottom: a how-to
 * banner, a notice, then each magazine whose status is not NONE with a divider under it, and
 * finally a footer. Row and footer clicks go to the SubscriptionListActions presenter. A null
 * state builds no rows at all.
 */
package jp.co.obnoto.mangapark.view.subscription.list

import android.view.View
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.DividerModel
import jp.co.obnoto.mangapark.SpaceModel
import jp.co.obnoto.mangapark.SubscriptionHowToBannerModel
import jp.co.obnoto.mangapark.SubscriptionMelodyNoticeModel
import jp.co.obnoto.mangapark.data.model.view.subscription.SubscriptionMagazine
import jp.co.obnoto.mangapark.data.model.view.subscription.list.SubscriptionState
import jp.co.obnoto.mangapark.view.subscription.list.item.SubscriptionFooterModel
import jp.co.obnoto.mangapark.view.subscription.list.item.SubscriptionMagazineModel

class SubscriptionListController(private val presenter: SubscriptionListActions) : TypedEpoxyController<SubscriptionState>() {

    /**
     * With a non-null state the banner, the notice and the footer are always present, even when
     * there are no magazines.
     */
    override fun buildModels(data: SubscriptionState?) {
        data?.let { state ->
            SubscriptionHowToBannerModel()
                    .apply {
                        id("subscriptionHowToBanner")
                        imageUrl(state.banner.url)
                        clickListener(View.OnClickListener { presenter.onHowToBannerClicked() })
                    }
                    .addTo(this)

            addSpace(10)

            SubscriptionMelodyNoticeModel()
                .apply {
                    id("subscriptionMelodyNotice")
                }
                .addTo(this)

            addSpace(10)

            // Magazines with status NONE are skipped, so neither a row nor a divider is added for
            // them; every other status is shown.
            state.magazines.forEach { magazine ->
                when (magazine.status) {
                    SubscriptionMagazine.Status.NONE -> return@forEach
                    else -> {}
                }
                SubscriptionMagazineModel(magazine, presenter)
                        .apply {
                            // Row and divider ids include the magazine id, so each magazine keeps
                            // stable ids across rebuilds. Two magazines with the same id would
                            // clash.
                            id("itemSubscriptionMagazineView ${magazine.id}")
                        }
                        .addTo(this)
                // A divider follows every shown magazine, the last one included, so a divider sits
                // just above the footer.
                DividerModel()
                        .apply {
                            id("itemDivider ${magazine.id}")
                        }
                        .addTo(this)
            }

            SubscriptionFooterModel(presenter)
                    .apply {
                        id("itemSubscriptionFooterView")
                    }
                    .addTo(this)
        }
    }

    /**
     * Spacers are identified by how many models came before them. Here the banner is model 0, so
     * the first spacer gets id 1, the notice takes count 2, and the second spacer gets id 3.
     */
    private fun addSpace(height: Int = 16) {
        SpaceModel()
                .id(modelCountBuiltSoFar)
                .spanSize(0)
                .height(height)
                .addTo(this)
    }
}
