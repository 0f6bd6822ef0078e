/*
 * Builds the store top screen's Epoxy list from one StoreTop snapshot. Each section whose items
 * are non-empty becomes a model followed by a 10-unit spacer, in a fixed order: carousel, updated
 * chapters, ranking, park-limited titles, magazines, recommended titles. The subscription banner
 * always comes last. Clicks inside each section go to the shared StoreTopPresenter.
 */
package jp.co.obnoto.mangapark.view.store.top

import com.airbnb.epoxy.EpoxyController
import jp.co.obnoto.mangapark.SpaceModel
import jp.co.obnoto.mangapark.SubscriptionBannerModel
import jp.co.obnoto.mangapark.data.model.view.store.top.StoreTop
import jp.co.obnoto.mangapark.view.store.top.viewmodel.CarouselModel
import jp.co.obnoto.mangapark.view.store.top.viewmodel.StoreSectionModel
import jp.co.obnoto.mangapark.view.store.top.viewmodel.TitleListModel

/**
 * storeTop is read only inside buildModels, so a new value shows once the next model build runs.
 */
class LegacyStoreTopController(
        var storeTop: StoreTop,
        private val presenter: StoreTopPresenter
) : EpoxyController() {

    /**
     * Sections keep stable string ids, so a rebuild can tell which rows changed.
     */
    override fun buildModels() {
        if (storeTop.carousels.items.any()) {
            CarouselModel(
                    storeTop.carousels.items, presenter
            ).id("carousels").addTo(this)

            addSpace(10)
        }

        if (storeTop.updatedChapters.items.any()) {
            StoreSectionModel(
                    storeTop.updatedChapters, presenter
            ).id("updatedChapters").addTo(this)

            addSpace(10)
        }

        if (storeTop.ranking.items.any()) {
            StoreSectionModel(
                    storeTop.ranking, presenter
            ).id("ranking").addTo(this)

            addSpace(10)
        }

        if (storeTop.parkLimited.items.any()) {
            TitleListModel(
                    storeTop.parkLimited, presenter
            ).id("parkLimited").addTo(this)

            addSpace(10)
        }

        if (storeTop.magazines.items.any()) {
            StoreSectionModel(
                    storeTop.magazines, presenter
            ).id("magazines").addTo(this)

            addSpace(10)
        }

        if (storeTop.recommendedTitles.items.any()) {
            TitleListModel(
                storeTop.recommendedTitles, presenter
            ).id("recommendedTitles").addTo(this)

            addSpace(10)
        }

        // Added even when every section is empty, so the list always has at least this row.
        SubscriptionBannerModel()
                .id("subscriptionBanner")
                .clickListener { presenter.onSubscriptionBannerClicked() }
                .addTo(this)
    }

    /**
     * Spacer ids come from modelCountBuiltSoFar, the number of models added so far in this build.
     * For example, after the carousel is added the spacer gets id 1, so spacers placed at
     * different points never share an id.
     */
    fun addSpace(height: Int = 16) {
        SpaceModel()
                .id(modelCountBuiltSoFar)
                .spanSize(0)
                .height(height)
                .addTo(this)
    }
}
