/*
 * Builds the Epoxy models for the manga top screen from a HeaderViewData. Each home item becomes
 * one section model, most followed by a spacer, and the section's clicks are routed back to the
 * presenter. buildModels walks HomeItemList(headerViewData).build() in order and skips items whose
 * type or payload is null, hidden or empty. Big carousel models hand back their
 * CarouselRecyclerView through carouselLayoutRef, and setAutoScroll later starts or stops
 * scrolling on every view collected that way. The big carousel whose sectionId is 0 is followed by
 * the menu tab list.
 */
package jp.co.obnoto.mangapark.view.manga.top

import android.view.View
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.MenuTabListModel
import jp.co.obnoto.mangapark.SpaceModel
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData
import jp.co.obnoto.mangapark.data.model.mapper.TitleGenreMapper
import jp.co.obnoto.mangapark.home.top.list.item.HomeItem.HomeItemType
import jp.co.obnoto.mangapark.home.top.list.item.HomeItemList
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
import timber.log.Timber

class LegacyMangaTopController(
        private val presenter: MangaTopPresenter
) : TypedEpoxyController<HeaderViewData>() {

    /**
     * Filled only by the carouselLayoutRef callbacks in buildModels and read only by
     * setAutoScroll; nothing in this class removes entries from it.
     */
    private var carouselRecyclerViews: MutableList<CarouselRecyclerView> = ArrayList()

    /**
     * A null HeaderViewData returns before any model is added, so the build produces an empty
     * list.
     */
    override fun buildModels(headerViewData: HeaderViewData?) {
        if (headerViewData == null) {
            return
        }
        val items = HomeItemList(headerViewData)

        for (it in items.build()) {
            // Items with no type are skipped, and types without a branch fall into the empty else,
            // so only the listed types produce models.
            when (it.type ?: continue) {
                HomeItemType.BANNER -> {
                    val bannerView = it.banner ?: continue
                    if (!bannerView.isVisible) {
                        continue
                    }
                    // Ids are built from a type prefix plus the section's own id, for example
                    // "banner: 5". This keeps ids stable and distinct between types across
                    // rebuilds, so Epoxy can match the same section from one build to the next.
                    BannerModel(bannerView)
                            .id("banner: " + bannerView.id)
                            .onClick {
                                presenter.onBannerEvent(it)
                            }
                            .addTo(this)
                    addSpace()
                }
                HomeItemType.STORE -> {
                    val storeView = it.store ?: continue
                    if (storeView.chapters.isEmpty()) {
                        continue
                    }
                    // Unlike every other section here, the store section is not followed by
                    // addSpace, so the next section sits directly below it.
                    StoreModel(storeView)
                            .id("store: " + storeView.id)
                            .onClick {
                                presenter.onStoreMore()
                            }
                            .onStoreItemClick {
                                // A chapter click forwards both the title id and the chapter id,
                                // while the whole section's click only opens the store list.
                                presenter.onChapterClick(it.titleId, it.chapterId)
                            }
                            .addTo(this)
                }
                HomeItemType.CHIRAMISE -> {
                    val chiramiseView = it.chiramise ?: continue
                    if (chiramiseView.titles.isEmpty()) {
                        continue
                    }
                    ChiramiseModel(chiramiseView)
                            .id("chiramise: " + chiramiseView.id)
                            .onTitleClick { titleGenre, titleId ->
                                presenter.onGenreTitleClick(titleGenre, titleId)
                            }
                            .addTo(this)
                    addSpace()
                }
                HomeItemType.RANKING -> {
                    val rankingView = it.ranking ?: continue
                    if (rankingView.rankings.isEmpty()) {
                        continue
                    }
                    RankingModel(rankingView)
                            .id("rankingGroup: " + rankingView.id)
                            .onTabSelect {
                                // The selected ranking tab is converted with TitleGenreMapper
                                // before the presenter sees it.
                                presenter.onRankingItemClick(TitleGenreMapper.map(it))
                            }.onTitleClick { titleGenre, titleId ->
                                presenter.onGenreTitleClick(titleGenre, titleId)
                            }.addTo(this)
                    addSpace()
                }
                HomeItemType.BIG_CAROUSEL -> {
                    val bigCarouselView = it.carousel ?: continue
                    BigCarouselModel(bigCarouselView)
                            .id("bigCarouselView: " + bigCarouselView.sectionId)
                            .onClick {
                                presenter.onBigCarouselEvent(it)
                            }
                            .carouselLayoutRef {
                                // Runs whenever the model supplies its carousel view, so
                                // setAutoScroll can reach the carousel after the build.
                                carouselRecyclerViews.add(it)
                            }.addTo(this)
                    // The menu tab list follows the first carousel section.
                    if (bigCarouselView.sectionId.isFirstView()) {
                        // The menu tab model is added between the first carousel and its spacer.
                        // isMenuTabVisible only sets its show flag, so the model is present in the
                        // list even when it is hidden.
                        showMenuTabList(headerViewData.isMenuTabVisible, bigCarouselView.sectionId)
                    }
                    addSpace()
                }
                HomeItemType.GRID_LIST -> {
                    val gridListView = it.gridList ?: continue
                    if (gridListView.section.titles.isEmpty()) {
                        continue
                    }
                    // Grid, wide multi and wide single sections share the same handlers:
                    // onListEvent for the section click and onTitleClick for a title. The
                    // chiramise and ranking sections use onGenreTitleClick instead.
                    GridListModel(gridListView).id("gridListView: " + gridListView.section.id)
                            .onClick {
                                presenter.onListEvent(it)
                            }
                            .onTitleClick { titleGenre, titleId ->
                                presenter.onTitleClick(titleGenre, titleId)
                            }
                            .addTo(this)
                    addSpace()
                }
                HomeItemType.SMALL_CAROUSEL -> {
                    val smallCarouselView = it.carousel ?: continue
                    SmallCarouselModel(smallCarouselView).id("smallCarouselView: " + smallCarouselView.sectionId)
                            .onClick {
                                presenter.onSmallCarouselEvent(it)
                            }
                            .addTo(this)
                    addSpace()
                }
                HomeItemType.WIDE_MULTI -> {
                    val wideMultipleView = it.wideMulti ?: continue
                    // Wide multi is the only list section that checks both a visibility flag and
                    // an empty title list before it is built.
                    if (!wideMultipleView.isVisible || wideMultipleView.section.titles.isEmpty()) {
                        continue
                    }
                    WideMultiModel(wideMultipleView)
                            .id("wideMultipleView: " + wideMultipleView.section.id)
                            .onClick {
                                presenter.onListEvent(it)
                            }
                            .onTitleClick { titleGenre, titleId ->
                                presenter.onTitleClick(titleGenre, titleId)
                            }
                            .addTo(this)
                    addSpace()
                }
                HomeItemType.WIDE_SINGLE -> {
                    val wideListViewData = it.wideSingle ?: continue
                    if (wideListViewData.section.titles.isEmpty()) {
                        continue
                    }
                    WideSingleModel(wideListViewData)
                            .id("wideSingleList: " + wideListViewData.section.id)
                            .onClick {
                                presenter.onListEvent(it)
                            }
                            .onTitleClick { titleGenre, titleId ->
                                presenter.onTitleClick(titleGenre, titleId)
                            }
                            .addTo(this)
                    addSpace()
                }
                HomeItemType.STORE_BANNER -> {
                    val storeBannerView = it.storeBanner ?: continue
                    if (!storeBannerView.isVisible) {
                        continue
                    }
                    StoreBannerModel(storeBannerView)
                            .id("storeBanner: " + storeBannerView.id)
                            .onClick {
                                presenter.onStoreBannerEvent(it)
                            }
                            .addTo(this)
                    addSpace()
                }
                else -> {}
            }
        }
    }

    /**
     * Applies the flag to every carousel collected so far. If no big carousel has reported its
     * view yet, the loop does nothing.
     */
    fun setAutoScroll(isAutoScroll: Boolean) {
        Timber.d("setAutoScroll: $isAutoScroll")
        for (carouselRecyclerView in carouselRecyclerViews) {
            if (isAutoScroll) {
                carouselRecyclerView.startAutoScroll()
            } else {
                carouselRecyclerView.stopAutoScroll()
            }
        }
    }

    /**
     * The spacer's id is modelCountBuiltSoFar, the number of models already added in this build.
     * This gives each spacer a distinct id based on its position; for example, a spacer added
     * after the first banner gets id 1. The height goes into the top padding, 8 by default, and
     * the bottom padding is 0.
     */
    private fun addSpace(height: Int = 8) {
        SpaceModel()
                .id(modelCountBuiltSoFar)
                .paddingBottom(0)
                .paddingTop(height)
                .addTo(this)
    }

    /**
     * The model's id comes from sectionId, so with the isFirstView check it is always
     * "menuTabList: 0". Each of the three buttons logs and then forwards to its own presenter
     * method.
     */
    private fun showMenuTabList(showMenuTabListType: Boolean, sectionId: Int) {
        MenuTabListModel()
                .id("menuTabList: " + sectionId)
                .show(showMenuTabListType)
                .onChallengeClick(View.OnClickListener {
                    Timber.d("onChallengeClick")
                    presenter.onChallengeClick()
                })
                .onRankingClick(View.OnClickListener {
                    Timber.d("onRankingClick")
                    presenter.onRankingClick()
                })
                .onSearchClick(View.OnClickListener {
                    Timber.d("onSearchClick")
                    presenter.onSearchClick()
                })
                .addTo(this)
    }

    /**
     * True only for section id 0; buildModels uses it to place the menu tab list after that
     * carousel.
     */
    private fun Int.isFirstView(): Boolean {
        return this == 0
    }

}
