package jp.co.obnoto.mangapark.ui.top.store

import com.airbnb.epoxy.TypedEpoxyController
import common.VerticalSpaceModel
import jp.co.obnoto.mangapark.SubscriptionBannerModel
import jp.co.obnoto.mangapark.ui.top.CarouselView
import jp.co.obnoto.mangapark.ui.top.store.view.ChapterGroupView
import jp.co.obnoto.mangapark.ui.top.store.view.FreeComicsListView
import jp.co.obnoto.mangapark.ui.top.store.view.TimeSaleComicListView
import jp.co.obnoto.mangapark.ui.top.store.view.TitleGroupView
import io.karte.android.tracker.autotrack.internal.AutoTrackHook
import storetag.StoreTag
import storetop.StoreTopState

/**
 * Builds the store top screen from one StoreTopState. Sections appear in a fixed top-to-bottom
 * order, and each list section is added only when it has content.
 */
class StoreTopController(
    private val viewModel: StoreTopViewModel
) : TypedEpoxyController<StoreTopState>() {
    override fun buildModels(state: StoreTopState?) {
        // A null state builds no models, so the list stays empty until the first state arrives.
        if (state == null) return
        // Item positions are passed on to the view model 1-based.
        if (state.carousel.items.isNotEmpty()) {
            CarouselView(state.carousel.items).apply {
                id("carousels")
                // Position from the carousel is 0-based. A tap on the first item reaches the view
                // model as 1.
                onEvent { event, position ->
                    viewModel.onEvent(event, position + 1)
                }
            }.addTo(this)
            // Each spacer is added only with the section above it, so an empty section leaves no
            // gap behind.
            VerticalSpaceModel().id("verticalSpace_carouselView").setHeightDp(10).addTo(this)
        }
        if (state.updatedChapters.chapters.isNotEmpty()) {
            ChapterGroupView(state.updatedChapters).apply {
                id("updatedChapters")
                // The tag comes from the tapped group itself, so the same handler serves the
                // updated, ranking and magazine groups.
                onTagClick { viewModel.onStoreTagClicked(it) }
                onItemClick { id, storeTag, position ->
                    viewModel.onItemClicked(id, storeTag, position + 1)
                }
            }.addTo(this)
            VerticalSpaceModel().id("verticalSpace_chapterGroupView").setHeightDp(10).addTo(this)
        }
        if (state.freeComics.isNotEmpty()) {
            FreeComicsListView(state.freeComics).apply {
                id("freeComicsListView")
                // This list carries no tag of its own, so both "more" and item taps use the fixed
                // FREE_VOLUME tag.
                onMoreClicked = { viewModel.onStoreTagClicked(StoreTag.FREE_VOLUME) }
                onItemClicked = { title, position ->
                    viewModel.onItemClicked(title.id, StoreTag.FREE_VOLUME, position + 1)
                }
            }.addTo(this)
            VerticalSpaceModel().id("verticalSpace_freeComicsListView").setHeightDp(10).addTo(this)
        }
        if (state.timeSaleComics.isNotEmpty()) {
            TimeSaleComicListView(state.timeSaleComics).apply {
                id("timeSaleComicListView")
                // As with free comics, the TIME_SALE tag is supplied here rather than by the list.
                onMoreClicked = { viewModel.onStoreTagClicked(StoreTag.TIME_SALE) }
                onItemClicked = { title, position ->
                    viewModel.onItemClicked(title.id, StoreTag.TIME_SALE, position + 1)
                }
            }.addTo(this)
            VerticalSpaceModel().id("verticalSpace_timeSaleComicListView").setHeightDp(10).addTo(this)
        }
        if (state.ranking.chapters.isNotEmpty()) {
            ChapterGroupView(state.ranking).apply {
                id("ranking")
                onTagClick { viewModel.onStoreTagClicked(it) }
                onItemClick { id, storeTag, position ->
                    viewModel.onItemClicked(id, storeTag, position + 1)
                }
            }.addTo(this)
            VerticalSpaceModel().id("verticalSpace_ranking").setHeightDp(10).addTo(this)
        }
        // Title groups are checked with any() on titles, while chapter groups check isNotEmpty()
        // on chapters. Both skip the section when it is empty.
        if (state.parkLimited.titles.any()) {
            TitleGroupView(state.parkLimited).apply {
                id("parkLimited")
                onTagClick { viewModel.onStoreTagClicked(it) }
                onItemClick { id, storeTag, position ->
                    viewModel.onItemClicked(id, storeTag, position + 1)
                }
            }.addTo(this)
            VerticalSpaceModel().id("verticalSpace_parkLimited").setHeightDp(10).addTo(this)
        }
        if (state.magazines.chapters.isNotEmpty()) {
            ChapterGroupView(state.magazines).apply {
                id("magazines")
                onTagClick { viewModel.onStoreTagClicked(it) }
                onItemClick { id, storeTag, position ->
                    viewModel.onItemClicked(id, storeTag, position + 1)
                }
            }.addTo(this)
            VerticalSpaceModel().id("verticalSpace_magazines").setHeightDp(10).addTo(this)
        }
        if (state.recommendedTitles.titles.any()) {
            TitleGroupView(state.recommendedTitles).apply {
                id("recommendedTitles")
                onTagClick { viewModel.onStoreTagClicked(it) }
                onItemClick { id, storeTag, position ->
                    viewModel.onItemClicked(id, storeTag, position + 1)
                }
            }.addTo(this)
            VerticalSpaceModel().id("verticalSpace_recommendedTitles").setHeightDp(10).addTo(this)
        }
        // The subscription banner has no state condition and is always added, even when every
        // section above is empty.
        SubscriptionBannerModel().id("subscriptionBanner").onClick { view ->
            AutoTrackHook.hookAction("android.view.View\$OnClickListener#onClick", arrayOf<Any?>(view))
            viewModel.onSubscriptionClicked()
        }.addTo(this)
        // The 72dp bottom spacer is always the last model, so the final item can scroll clear of
        // the screen's bottom edge.
        VerticalSpaceModel().id("verticalSpace_bottom").setHeightDp(72).addTo(this)
    }
}
