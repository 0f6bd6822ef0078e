/*
 * Turns a HeaderViewData into the ordered list of Epoxy models for the manga top screen, and sends
 * every click and event back to MangaTopViewModel. buildModels wraps the header in HomeItemList
 * and walks its items in order. For each item it picks a model by section type, adds it only when
 * that section's data is present and passes its visibility or non-empty check, and follows it with
 * a spacer footer. Big carousels put their CarouselRecyclerView into a shared list when attached,
 * and setAutoScroll later pauses or restarts every view in that list. The menu tab row is placed
 * right after the carousel whose index is 0.
 */
package jp.co.obnoto.mangapark.ui.top.manga

import com.airbnb.epoxy.TypedEpoxyController
import timber.log.Timber
import jp.co.obnoto.mangapark.FooterModel_
import jp.co.obnoto.mangapark.MenuTabListModel
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData
import jp.co.obnoto.mangapark.data.model.mapper.TitleGenreMapper
import jp.co.obnoto.mangapark.feature.top.manga.section.HomeItem
import jp.co.obnoto.mangapark.feature.top.manga.section.HomeItemList
import jp.co.obnoto.mangapark.ui.top.TopDelegateAction
import jp.co.obnoto.mangapark.view.common.CarouselRecyclerView
import jp.co.obnoto.mangapark.view.manga.top.viewmodel.BannerModel
import jp.co.obnoto.mangapark.view.manga.top.viewmodel.BigCarouselModel
import jp.co.obnoto.mangapark.view.manga.top.viewmodel.ChiramiseModel
import jp.co.obnoto.mangapark.view.manga.top.viewmodel.GridListModel
import jp.co.obnoto.mangapark.view.manga.top.viewmodel.RankingModel
import jp.co.obnoto.mangapark.view.manga.top.viewmodel.SmallCarouselModel
import jp.co.obnoto.mangapark.view.manga.top.viewmodel.StoreBannerModel
import jp.co.obnoto.mangapark.view.manga.top.viewmodel.StoreModel
import jp.co.obnoto.mangapark.view.manga.top.viewmodel.WideMultiModel
import jp.co.obnoto.mangapark.view.manga.top.viewmodel.WideSingleModel

/**
 * Gets its data through TypedEpoxyController's setData, which runs buildModels. Every user action
 * from the built models goes to mangaTopViewModel.
 */
class MangaTopController constructor(
    private val mangaTopViewModel: MangaTopViewModel
) : TypedEpoxyController<HeaderViewData>() {

    /**
     * Filled only by the onAttach callback of BigCarouselModel and read only by setAutoScroll, so
     * it stays empty until a big carousel view has been attached.
     */
    private var carouselRecyclerViews: MutableList<CarouselRecyclerView> = mutableListOf()

    /**
     * メニュータブ一覧を表示させる
     */
    private fun showMenuTabList(isLoggedIn: Boolean, index: Int) {
        // The id includes the carousel index to make it stable across rebuilds. The model is added
        // whether or not the user is logged in; isLoggedIn only sets its visible flag.
        MenuTabListModel()
            .id("menuTabList: $index")
            .visible(isLoggedIn)
            .onChallengeClick { _ ->
            Timber.d("onChallengeClick")
            // Challenge and search go through dispatch as TopDelegateAction values, while ranking
            // calls openRanking on the view model directly.
            mangaTopViewModel.dispatch(TopDelegateAction.OpenChallenge)
        }.onRankingClick { _ ->
            Timber.d("onRankingClick")
            mangaTopViewModel.openRanking()

        }.onSearchClick { _ ->
            Timber.d("onSearchClick")
            mangaTopViewModel.dispatch(TopDelegateAction.ShowSearch)
        }.addTo(this)

    }

    /**
     * 自動スクロール機能を一時的に停止・再開させる
     */
    fun setAutoScroll(autoScroll: Boolean) {
        Timber.d("setAutoScroll: $autoScroll")
        // Acts only on the views registered so far: true calls restartAutoScroll on each, false
        // calls disposeAutoScroll. With no big carousel attached yet, the call does nothing.
        carouselRecyclerViews.forEach { carouselView ->
            if (autoScroll) {
                carouselView.restartAutoScroll()
            } else {
                carouselView.disposeAutoScroll()
            }
        }
    }

    /**
     * Runs on every setData call and rebuilds the whole model list from the header.
     */
    override fun buildModels(header: HeaderViewData?) {
        // A null header returns before anything is added, so the list is built with no models.
        header ?: return

        header.let {
            // The order of homeData.items is the order of sections on screen, because models are
            // added as the loop meets them.
            val homeData = HomeItemList(it)
            homeData.items.forEach { item ->
                when (item.type) {
                    // A banner is added only when its isVisible flag is true, and its id comes
                    // from the banner title.
                    HomeItem.HomeItemType.BANNER -> item.banner?.let { bannerData ->
                        if (bannerData.isVisible) {
                            BannerModel(bannerData).apply {
                                id("banner: ${bannerData.title}")
                                onEvent { event -> mangaTopViewModel.handleEvent(event) }
                            }.addTo(this)
                            FooterModel_().apply {
                                // modelCountBuiltSoFar is the number of models already added in
                                // this build, so each spacer's id is its own position. For
                                // example, a banner added as model 0 gives its footer id 1. These
                                // ids never repeat within one build.
                                id(this@MangaTopController.modelCountBuiltSoFar)
                                bottomPadding(8)
                            }.addTo(this)
                        }
                    }
                    // The carousel's index builds the model id and also decides whether the menu
                    // tab row follows it.
                    HomeItem.HomeItemType.BIG_CAROUSEL -> item.carousel?.let { carousel ->
                        BigCarouselModel(carousel).apply {
                            id("bigCarouselView: ${carousel.index}")
                            onEvent { event -> mangaTopViewModel.handleEvent(event) }
                            // Registers the attached recycler view so that setAutoScroll can reach
                            // it later.
                            onAttach { carouselRecyclerViews.add(it) }
                        }.addTo(this)

                        // Only the carousel with index 0 gets the menu tab row, placed between it
                        // and its footer. With carousels 0 and 1, the row appears only after the
                        // first.
                        if (isFirstView(carousel.index)) {
                            showMenuTabList(it.isLoggedIn, carousel.index)
                        }
                        FooterModel_().apply {
                            id(this@MangaTopController.modelCountBuiltSoFar)
                            bottomPadding(8)
                        }.addTo(this)
                    }
                    // Small carousels have no onAttach hook, so setAutoScroll never affects them.
                    HomeItem.HomeItemType.SMALL_CAROUSEL -> item.carousel?.let { carousel ->
                        SmallCarouselModel(carousel).apply {
                            id("smallCarouselView: ${carousel.index}")
                            onEvent { event -> mangaTopViewModel.handleEvent(event) }
                        }.addTo(this)
                        FooterModel_().apply {
                            id(this@MangaTopController.modelCountBuiltSoFar)
                            bottomPadding(8)
                        }.addTo(this)
                    }
                    // A grid whose data has no titles is skipped entirely, footer included.
                    HomeItem.HomeItemType.GRID_LIST -> item.gridList?.let { gridList ->
                        if (gridList.data.titles.isNotEmpty()) {
                            GridListModel(gridList).apply {
                                id("gridListView: ${gridList.data.name}")
                                onEvent { event -> mangaTopViewModel.handleEvent(event) }
                                // A title click passes its genre and id straight to openTitle.
                                onTitleClick { titleGenre, id ->
                                    mangaTopViewModel.openTitle(
                                        titleGenre,
                                        id
                                    )
                                }
                            }.addTo(this)
                            FooterModel_().apply {
                                id(this@MangaTopController.modelCountBuiltSoFar)
                                bottomPadding(8)
                            }.addTo(this)
                        }
                    }
                    // Both conditions must hold: the visible flag and at least one title.
                    // Otherwise neither the model nor its footer is added.
                    HomeItem.HomeItemType.WIDE_MULTI -> item.wideMulti?.let { multi ->
                        if (multi.visible && multi.data.titles.isNotEmpty()) {
                            WideMultiModel(multi).apply {
                                id("wideMultipleView: ${multi.data.name}")
                                onEvent { event -> mangaTopViewModel.handleEvent(event) }
                                onTitleClick { titleGenre, id ->
                                    mangaTopViewModel.openTitle(titleGenre, id)
                                }
                            }.addTo(this)
                            FooterModel_().apply {
                                id(this@MangaTopController.modelCountBuiltSoFar)
                                bottomPadding(8)
                            }.addTo(this)
                        }
                    }
                    // Built the same way as the grid, but with a WideSingleModel and an id based
                    // on the data name.
                    HomeItem.HomeItemType.WIDE_SINGLE -> item.wideSingle?.let { single ->
                        if (single.data.titles.isNotEmpty()) {
                            WideSingleModel(single).apply {
                                id("wideSingleList: ${single.data.name}")
                                onEvent { event -> mangaTopViewModel.handleEvent(event) }
                                onTitleClick { titleGenre, id ->
                                    mangaTopViewModel.openTitle(
                                        titleGenre,
                                        id
                                    )
                                }
                            }.addTo(this)
                            FooterModel_().apply {
                                id(this@MangaTopController.modelCountBuiltSoFar)
                                bottomPadding(8)
                            }.addTo(this)
                        }
                    }
                    // Skipped when the ranking list is empty.
                    HomeItem.HomeItemType.RANKING -> item.ranking?.let { ranking ->
                        if (ranking.rankings.isNotEmpty()) {
                            RankingModel(ranking).apply {
                                id("rankingGroup: ${ranking.name}")
                                // A ranking item is converted with TitleGenreMapper before it
                                // reaches openRankingItem. A genre click passes the genre and its
                                // index to openGenre.
                                onRankingItemClick { mangaTopViewModel.openRankingItem(TitleGenreMapper.map(it)) }
                                onGenreClick { titleGenre, index ->
                                    mangaTopViewModel.openGenre(
                                        titleGenre,
                                        index
                                    )
                                }
                            }.addTo(this)
                            FooterModel_().apply {
                                id(this@MangaTopController.modelCountBuiltSoFar)
                                bottomPadding(8)
                            }.addTo(this)
                        }
                    }
                    // Added only when there is at least one genre. Genre clicks go to openGenre
                    // with their index.
                    HomeItem.HomeItemType.CHIRAMISE -> item.chiramise?.let { chiramise ->
                        if (chiramise.genres.isNotEmpty()) {
                            ChiramiseModel(chiramise).apply {
                                id("chiramise: ${chiramise.name}")
                                onGenreClick { titleGenre, index ->
                                    mangaTopViewModel.openGenre(
                                        titleGenre,
                                        index
                                    )
                                }
                            }.addTo(this)
                            FooterModel_().apply {
                                id(this@MangaTopController.modelCountBuiltSoFar)
                                bottomPadding(8)
                            }.addTo(this)
                        }
                    }
                    // Added only when there are chapters. This is the one section with no
                    // 8-padding footer after it, so the next section follows with no spacer.
                    HomeItem.HomeItemType.STORE -> item.store?.let { store ->
                        if (store.chapters.isNotEmpty()) {
                            StoreModel(store).apply {
                                id("store: ${store.name}")
                                // "More" opens home. A chapter click passes the chapter's id and
                                // its locked flag to openEpisode.
                                onMoreClick { mangaTopViewModel.openHome() }
                                onChapterClick { chapter ->
                                    mangaTopViewModel.openEpisode(
                                        chapter.id,
                                        chapter.isLocked
                                    )
                                }
                            }.addTo(this)
                        }
                    }
                    // Shown only when isVisible is true, and its id comes from the banner title,
                    // as with the regular banner.
                    HomeItem.HomeItemType.STORE_BANNER -> item.storeBanner?.let { banner ->
                        if (banner.isVisible) {
                            StoreBannerModel(banner).apply {
                                id("storeBanner: ${banner.title}")
                                // The parameter is typed as Event, which matches the callbacks of
                                // the other models.
                                onEvent { event: Event -> mangaTopViewModel.handleEvent(event) }
                            }.addTo(this)
                            FooterModel_().apply {
                                id(this@MangaTopController.modelCountBuiltSoFar)
                                bottomPadding(8)
                            }.addTo(this)
                        }
                    }
                    else -> null
                }
            }


            // The closing spacer uses bottomPadding(72) instead of the 8 used between sections.
            FooterModel_().apply {
                // Takes its id from the model count like the other spacers. For example, after
                // five models the closing footer gets id 5. It is added even when no section
                // produced a model.
                id(this@MangaTopController.modelCountBuiltSoFar)
                bottomPadding(72)
            }.addTo(this)
        }



    }

    /**
     * True only for index 0. It marks the carousel that the menu tab row follows.
     */
    private fun isFirstView(index: Int) = index == 0
}
