/*
 * Turns a HomeState into the ordered list of Epoxy models for the home screen, one block for each
 * section of the unwrapped HomeContent, in the order the sections arrive. For most sections,
 * buildModels creates the view, gives it an id built from the section's order or id, and wires its
 * callbacks. Most callbacks first forward the action to HomeViewModel and then report it through
 * Tracker. Most blocks also add an 8-unit VerticalSpaceModel after the view. Hidden or empty
 * sections leave the when through return@forEach and add neither a view nor a spacer. The menu tab
 * list is inserted after a big carousel whose order is 0, and a 72-unit spacer closes any list
 * that gets past the null checks.
 */
package jp.co.obnoto.mangapark.ui.top.home

import com.airbnb.epoxy.TypedEpoxyController
import logging.Debug
import instrumentation.ClickInstrumentation
import jp.co.obnoto.mangapark.model.HomeSection
import jp.co.obnoto.mangapark.ui.top.home.view.BannerView
import jp.co.obnoto.mangapark.ui.top.home.view.ChiramiseView
import jp.co.obnoto.mangapark.ui.top.home.view.GridListView
import jp.co.obnoto.mangapark.ui.top.home.view.LabRankingView
import jp.co.obnoto.mangapark.ui.top.home.view.LabView
import jp.co.obnoto.mangapark.ui.top.home.view.RadioVoiceDramaBannerView
import jp.co.obnoto.mangapark.ui.top.home.view.RadioVoiceDramaView
import jp.co.obnoto.mangapark.ui.top.home.view.RankingGroupView
import jp.co.obnoto.mangapark.ui.top.home.view.RecommendGridView
import jp.co.obnoto.mangapark.ui.top.home.view.RecommendWideMultipleView
import jp.co.obnoto.mangapark.ui.top.home.view.SmallCarouselView
import jp.co.obnoto.mangapark.ui.top.home.view.StoreBannerView
import jp.co.obnoto.mangapark.ui.top.home.view.StoreView
import jp.co.obnoto.mangapark.ui.top.home.view.WideMultipleView
import jp.co.obnoto.mangapark.ui.top.home.view.WideSingleView
import content.HomeContent
import tracking.AnalyticsEvent
import tracking.HomeEvent
import tracking.Tracker
import carousel.BigCarouselView
import spacing.VerticalSpaceModel
import theme.RadioTheme
import menu.MenuTabList
import result.unwrap
import java.util.Locale

/**
 * Data reaches the controller only through buildModels' state argument, while homeViewModel is
 * captured by every callback, so user actions reach it long after a build has returned;
 * TypedEpoxyController calls buildModels whenever setData is given a new state.
 */
@Suppress("TooManyFunctions")
class HomeController(
    private val homeViewModel: HomeViewModel
) : TypedEpoxyController<HomeState>() {

    /**
     * Each call rebuilds the whole list from scratch, and Epoxy diffs the result against the
     * previous build by model id, so ids must stay distinct within one build and stable across
     * builds for unchanged sections.
     */
    override fun buildModels(state: HomeState?) {
        // A null state ends the build with no models at all, not even the bottom spacer.
        if (state == null) return

        // A state with no API result is treated like a null state and adds nothing.
        val apiResult = state.apiResult ?: return
        // If unwrap yields no HomeContent, the method returns before any model is added, so the
        // screen stays empty rather than showing only the bottom spacer.
        val homeContent = apiResult.unwrap<HomeContent>() ?: return

        // Sections are rendered strictly in list order, and a section type that matches no branch
        // of this when adds nothing to the list.
        homeContent.sections.forEach {
            when (it) {
                is HomeSection.BigCarouselSection -> {
                    // The carousel receives state.selectedId as well as its items, so a change of
                    // selection alone produces a new model and a rebind.
                    BigCarouselView(
                        items = it.data.items,
                        selectedId = state.selectedId
                    ).apply {
                        // The id embeds the section's order, so two big carousels with the same
                        // order would produce the same id in one build.
                        id("bigCarouselView: ${it.data.order}")
                        // The view reports a zero-based position and the tracked value is shifted
                        // by one, so tapping the first slide sends 1 and the third sends 3.
                        onItemClick { event, index ->
                            homeViewModel.onEvent(event)
                            Tracker.track(
                                HomeEvent.BigCarouselClick(event.id, index.plus(1))
                            )
                        }
                    }.addTo(this)

                    // The menu tab list goes directly below the carousel and before its spacer,
                    // and only for order 0; a big carousel with order 2 gets no menu tabs from
                    // this branch.
                    if (isFirstView(it.data.order)) {
                        showMenuTabList(homeContent.menuTabVisible, it.data.order)
                    }

                    // The spacer's id is a fixed string and does not change with the section's
                    // order.
                    VerticalSpaceModel().apply {
                        id("verticalSpace_bigCarouselView")
                        height(8)
                    }.addTo(this)
                }
                is HomeSection.GridListSection -> {
                    // An empty grid adds neither the view nor its spacer; this branch uses an if
                    // block where later branches return early, with the same effect.
                    if (!it.grid.data.items.isEmpty()) {
                        GridListView(it.grid).apply {
                            id("gridListView: ${it.grid.data.order}")
                            // A plain item click is tracked with a fixed index of -1, while the
                            // genre callback below passes the position supplied by the view.
                            onItemClick { event ->
                                homeViewModel.onEvent(event)
                                val index = -1
                                Tracker.track(
                                    HomeEvent.GridListClick(
                                        listId = it.grid.data.id,
                                        order = it.grid.data.order,
                                        index = index
                                    )
                                )
                            }
                            // A genre tap goes to onGenreSelected with the genre and id, then
                            // sends the same GridListClick event type as a plain click, keyed by
                            // the grid's id and order.
                            onGenreClick { genre, id, index ->
                                homeViewModel.onGenreSelected(genre, id)
                                Tracker.track(
                                    HomeEvent.GridListClick(it.grid.data.id, it.grid.data.order, index)
                                )
                            }
                        }.addTo(this)

                        VerticalSpaceModel().apply {
                            id("verticalSpace_gridListView")
                            height(8)
                        }.addTo(this)
                    }
                }
                is HomeSection.SmallCarouselSection -> {
                    // Unlike most branches, this one has no visibility or emptiness check, so the
                    // carousel and its spacer are added even when it has no items.
                    SmallCarouselView(it.data).apply {
                        id("smallCarouselView: ${it.data.order}")
                        // As with the big carousel, the zero-based position is tracked plus one,
                        // so the second card reports 2.
                        onItemClick { event, index ->
                            homeViewModel.onEvent(event)
                            Tracker.track(
                                HomeEvent.SmallCarouselClick(event.id, index.plus(1))
                            )
                        }
                    }.addTo(this)

                    VerticalSpaceModel().apply {
                        id("verticalSpace_smallCarouselView")
                        height(8)
                    }.addTo(this)
                }
                is HomeSection.WideMultipleSectionItem -> {
                    // Both conditions are checked: a visible section with no items is skipped just
                    // like a hidden one.
                    if (!it.data.visible || it.data.content.items.isEmpty()) {
                        return@forEach
                    }

                    // This view reads menuTabVisible from state, while the menu tab list reads it
                    // from homeContent, so the two values come from different places.
                    WideMultipleView(
                        data = it.data,
                        menuTabVisible = state.menuTabVisible
                    ).apply {
                        id("wideMultipleView: ${it.data.content.order}")
                        // Clicks are tracked with index fixed at -1 and isFree fixed at false,
                        // whatever item was tapped.
                        onItemClick { event ->
                            homeViewModel.onEvent(event)
                            val index = -1
                            val isFree = false
                            Tracker.track(
                                HomeEvent.WideMultipleClick(
                                    listId = it.data.content.id,
                                    order = it.data.content.order,
                                    index = index,
                                    isFree = isFree
                                )
                            )
                        }
                        // The impression callback sends the genre and id to onGenreSelected and
                        // records a WideMultipleClick using the index and isFree values the view
                        // supplies.
                        onItemImpression { genre, id, index, isFree ->
                            homeViewModel.onGenreSelected(genre, id)
                            Tracker.track(
                                HomeEvent.WideMultipleClick(
                                    listId = it.data.content.id,
                                    order = it.data.content.order,
                                    index = index,
                                    isFree = isFree
                                )
                            )
                        }
                    }.addTo(this)

                    VerticalSpaceModel().apply {
                        id("verticalSpace_wideMultipleView")
                        height(8)
                    }.addTo(this)
                }
                is HomeSection.WideSingleSectionItem -> {
                    // Only emptiness is checked here; unlike the wide-multiple branch, there is no
                    // visible flag to consult.
                    if (it.data.content.items.isEmpty()) {
                        return@forEach
                    }

                    WideSingleView(
                        data = it.data,
                        menuTabVisible = state.menuTabVisible
                    ).apply {
                        // The id prefix differs from the other wide branch, so a wide single and a
                        // wide multiple section with the same order still get distinct ids.
                        id("wideSingleList: ${it.data.content.order}")
                        onItemClick { event ->
                            homeViewModel.onEvent(event)
                            val index = -1
                            val isFree = false
                            Tracker.track(
                                HomeEvent.WideSingleClick(
                                    listId = it.data.content.id,
                                    order = it.data.content.order,
                                    index = index,
                                    isFree = isFree
                                )
                            )
                        }
                        // This callback supplies no position, so the tracked index is the constant
                        // 1.
                        onItemImpression { genre, id, isFree ->
                            homeViewModel.onGenreSelected(genre, id)
                            Tracker.track(
                                HomeEvent.WideSingleClick(
                                    listId = it.data.content.id,
                                    order = it.data.content.order,
                                    index = 1,
                                    isFree = isFree
                                )
                            )
                        }
                    }.addTo(this)

                    VerticalSpaceModel().apply {
                        id("verticalSpace_wideSingleView")
                        height(8)
                    }.addTo(this)
                }
                is HomeSection.BannerSectionItem -> {
                    // Banners are gated only by their visible flag; an item count is not checked.
                    if (!it.data.visible) {
                        return@forEach
                    }

                    BannerView(it.data).apply {
                        // The id uses the banner's own id rather than an order, so two banners in
                        // one build need different ids.
                        id("banner: ${it.data.id}")
                        onItemClick { event ->
                            homeViewModel.onEvent(event)
                            // Both the id of the tapped event and the id of the banner block are
                            // tracked, which tells apart the same target shown in different
                            // banners.
                            Tracker.track(
                                HomeEvent.BannerClick(event.id, it.data.id)
                            )
                        }
                    }.addTo(this)

                    VerticalSpaceModel().apply {
                        id("verticalSpace_bannerView")
                        height(8)
                    }.addTo(this)
                }
                is HomeSection.RankingGroupSectionItem -> {
                    // An empty ranking group is skipped along with its spacer.
                    if (it.data.items.isEmpty()) {
                        return@forEach
                    }

                    // state.rankingOrder is passed in, so a change made through
                    // onRankingGroupSelected reaches this view on the next state update.
                    RankingGroupView(it.data, state.rankingOrder).apply {
                        id("rankingGroup: ${it.data.order}")
                        // A group tap hands the whole category to onRankingGroupSelected and
                        // tracks it with a fixed index of -1.
                        onGroupClick { category ->
                            homeViewModel.onRankingGroupSelected(category)
                            val index = -1
                            // Lowercasing with Locale.ENGLISH keeps the tracked category name the
                            // same on every device locale, whatever language the user has chosen.
                            Tracker.track(
                                HomeEvent.RankingGroupClick(
                                    category.name.lowercase(Locale.ENGLISH),
                                    it.data.order,
                                    index
                                )
                            )
                        }
                        // The impression callback sends genre and id to onGenreSelected and tracks
                        // the same RankingGroupClick event type, this time with the index the view
                        // reports.
                        onGroupImpression { genre, id, category, index ->
                            homeViewModel.onGenreSelected(genre, id)
                            Tracker.track(
                                HomeEvent.RankingGroupClick(
                                    category.name.lowercase(Locale.ENGLISH),
                                    it.data.order,
                                    index
                                )
                            )
                        }
                    }.addTo(this)

                    VerticalSpaceModel().apply {
                        id("verticalSpace_rankingView")
                        height(8)
                    }.addTo(this)
                }
                is HomeSection.ChiramiseSectionItem -> {
                    // An empty chiramise section is skipped along with its spacer.
                    if (it.data.items.isEmpty()) {
                        return@forEach
                    }

                    // Only an impression callback is wired; no click handler is set here.
                    ChiramiseView(it.data).apply {
                        id("chiramise: ${it.data.order}")
                        onItemImpression { genre, id, index ->
                            homeViewModel.onGenreSelected(genre, id)
                            Tracker.track(
                                HomeEvent.ChiramiseClick(
                                    it.data.id,
                                    it.data.order,
                                    index
                                )
                            )
                        }
                    }.addTo(this)

                    VerticalSpaceModel().apply {
                        id("verticalSpace_chiramiseView")
                        height(8)
                    }.addTo(this)
                }
                is HomeSection.StoreSectionItem -> {
                    // An empty store section is skipped, and a non-empty one adds no spacer, so
                    // the next section follows it directly.
                    if (it.data.items.isEmpty()) {
                        return@forEach
                    }

                    StoreView(it.data).apply {
                        id("store: ${it.data.order}")
                        // The more button calls onStoreClick and is tracked with index -1 to
                        // separate it from item taps.
                        onMoreClick {
                            homeViewModel.onStoreClick()
                            val index = -1
                            Tracker.track(
                                HomeEvent.StoreClick(it.data.id, it.data.order, index)
                            )
                        }
                        // An item tap opens the chapter by id and tracks the position reported by
                        // the view.
                        onItemClick { chapter, index ->
                            homeViewModel.onChapterClick(chapter.id)
                            Tracker.track(
                                HomeEvent.StoreClick(it.data.id, it.data.order, index)
                            )
                        }
                    }.addTo(this)
                }
                is HomeSection.StoreBannerSectionItem -> {
                    // Store banners, like regular banners, are gated only by their visible flag.
                    if (!it.data.visible) {
                        return@forEach
                    }

                    // The id uses the banner's id, so it stays the same when the section moves to
                    // another position.
                    StoreBannerView(it.data).apply {
                        id("storeBanner: ${it.data.id}")
                        onItemClick { event ->
                            homeViewModel.onEvent(event)
                            Tracker.track(
                                HomeEvent.StoreBannerClick(event.id, it.data.id)
                            )
                        }
                    }.addTo(this)

                    VerticalSpaceModel().apply {
                        id("verticalSpace_storeBannerView")
                        height(8)
                    }.addTo(this)
                }
                is HomeSection.RadioSectionItem -> {
                    // The list itself sits one level down in it.data.data, but the views are still
                    // given the outer it.data.
                    val data = it.data.data
                    if (data.items.isEmpty()) {
                        return@forEach
                    }

                    // The theme picks the view; any theme other than the three listed adds no
                    // radio view, yet still reaches the spacer below.
                    when (state.radioTheme) {
                        RadioTheme.WHITE -> {
                            RadioVoiceDramaView(it.data).apply {
                                id("radioVoiceDrama: ${data.order}")
                                onMoreClick {
                                    homeViewModel.onRadioClick()
                                    val index = -1
                                    val cardIndex = -1
                                    Tracker.track(
                                        HomeEvent.RadioClick(
                                            data.id,
                                            data.order,
                                            index,
                                            cardIndex
                                        )
                                    )
                                }
                                // An impression goes to onRadioGenreSelected, the radio-specific
                                // handler, and the id passed by the view is tracked as the card
                                // index.
                                onItemImpression { genre, id, index ->
                                    homeViewModel.onRadioGenreSelected(genre, id)
                                    val cardIndex = id
                                    Tracker.track(
                                        HomeEvent.RadioClick(data.id, data.order, index, cardIndex)
                                    )
                                }
                            }.addTo(this)
                        }
                        // Both banner themes share one view, and the theme itself is passed on so
                        // the view knows which one applies.
                        RadioTheme.PRIMARY, RadioTheme.BANNER_PRIMARY -> {
                            RadioVoiceDramaBannerView(it.data, state.radioTheme).apply {
                                // This id repeats the one in the WHITE branch, which is safe
                                // because only one branch of the theme check runs in a build.
                                id("radioVoiceDrama: ${data.order}")
                                onMoreClick {
                                    homeViewModel.onRadioClick()
                                    val index = -1
                                    val cardIndex = -1
                                    Tracker.track(
                                        HomeEvent.RadioClick(
                                            data.id,
                                            data.order,
                                            index,
                                            cardIndex
                                        )
                                    )
                                }
                                onItemImpression { genre, id, index ->
                                    homeViewModel.onRadioGenreSelected(genre, id)
                                    val cardIndex = id
                                    Tracker.track(
                                        HomeEvent.RadioClick(data.id, data.order, index, cardIndex)
                                    )
                                }
                            }.addTo(this)
                        }
                        else -> {}
                    }

                    // This spacer is added whenever the items are non-empty, including when the
                    // theme matched no branch and no radio view was added.
                    VerticalSpaceModel().apply {
                        id("verticalSpace_radioVoiceDramaView")
                        height(8)
                    }.addTo(this)
                }
                is HomeSection.LabSectionItem -> {
                    // A lab section has two independent parts: LabView when data.items is
                    // non-empty, then LabRankingView when the ranking is non-empty.
                    val data = it.data.data
                    if (!data.items.isEmpty()) {
                        LabView(it.data).apply {
                            id("lab: ${data.order}")
                            onMoreClick {
                                homeViewModel.onLabClick()
                                val index = -1
                                val cardIndex = -1
                                Tracker.track(
                                    HomeEvent.LabClick(
                                        listId = data.id,
                                        order = data.order,
                                        index = index,
                                        cardIndex = cardIndex
                                    )
                                )
                            }
                            // An item tap reuses onLabRankingClick and tracks the item's order as
                            // the card index, as the ranking view below does.
                            onItemClick { order, index ->
                                homeViewModel.onLabRankingClick(order)
                                Tracker.track(
                                    HomeEvent.LabClick(
                                        listId = data.id,
                                        order = data.order,
                                        index = index,
                                        cardIndex = order
                                    )
                                )
                            }
                        }.addTo(this)
                    }

                    // An empty ranking ends the section here, so a LabView added above gets no
                    // trailing spacer; with empty items and a non-empty ranking, only the ranking
                    // view and its spacer appear.
                    if (it.data.ranking.isEmpty()) {
                        return@forEach
                    }

                    // The id is a fixed string, so at most one lab ranking can be added in one
                    // build.
                    LabRankingView(it.data.ranking).apply {
                        id("labRanking")
                        onItemClick { order, index ->
                            homeViewModel.onLabRankingClick(order)
                            Tracker.track(
                                HomeEvent.LabClick(
                                    listId = data.id,
                                    order = data.order,
                                    index = index,
                                    cardIndex = order
                                )
                            )
                        }
                    }.addTo(this)

                    VerticalSpaceModel().apply {
                        id("verticalSpace_labRankingView")
                        height(8)
                    }.addTo(this)
                }
                is HomeSection.RecommendSectionItem -> {
                    // An empty recommend section is skipped along with its spacer.
                    if (it.data.items.isEmpty()) {
                        return@forEach
                    }

                    // The layout flag comes from state, and each layout sends two events for each
                    // action: RecommendClick plus WideMultipleClick for the wide layout or
                    // GridListClick for the grid.
                    if (state.isRecommendWide) {
                        RecommendWideMultipleView(it.data).apply {
                            id("recommendWideMultipleView: ${it.data.order}")
                            // The more button uses a fixed index of -1 for both events, and the
                            // wide layout also fixes isFree at false.
                            onMoreClick {
                                homeViewModel.onRecommendMoreClick()
                                val index = -1
                                Tracker.track(
                                    HomeEvent.RecommendClick(it.data.order, index)
                                )
                                val isFree = false
                                Tracker.track(
                                    HomeEvent.WideMultipleClick(
                                        it.data.id,
                                        it.data.order,
                                        index,
                                        isFree
                                    )
                                )
                            }
                            // Item taps go to onGenreSelected with the recommend's type and id,
                            // and the wide layout tracks the item's own free flag.
                            onItemClick { recommend, index ->
                                homeViewModel.onGenreSelected(recommend.type, recommend.id)
                                Tracker.track(
                                    HomeEvent.RecommendClick(it.data.order, index)
                                )
                                Tracker.track(
                                    HomeEvent.WideMultipleClick(
                                        it.data.id,
                                        it.data.order,
                                        index,
                                        recommend.info.isFree
                                    )
                                )
                            }
                            // Records that the recommend list was opened once its first item is bound.
                            onItemBound { _, _, index ->
                                if (index == 0) {
                                    Tracker.record(AnalyticsEvent.RecommendOpen)
                                }
                            }
                        }.addTo(this)
                    } else {
                        // The grid layout mirrors the wide one, except that its item callback
                        // supplies genre and id directly.
                        RecommendGridView(it.data).apply {
                            id("recommendGridView: ${it.data.order}")
                            onMoreClick {
                                homeViewModel.onRecommendMoreClick()
                                val index = -1
                                Tracker.track(
                                    HomeEvent.RecommendClick(it.data.order, index)
                                )
                                Tracker.track(
                                    HomeEvent.GridListClick(
                                        it.data.id,
                                        it.data.order,
                                        index
                                    )
                                )
                            }
                            onItemClick { genre, id, index ->
                                homeViewModel.onGenreSelected(genre, id)
                                Tracker.track(
                                    HomeEvent.RecommendClick(it.data.order, index)
                                )
                                Tracker.track(
                                    HomeEvent.GridListClick(
                                        it.data.id,
                                        it.data.order,
                                        index
                                    )
                                )
                            }
                            // As in the wide layout, RecommendOpen is recorded when the item at
                            // position 0 is bound.
                            onItemBound { _, _, index ->
                                if (index == 0) {
                                    Tracker.record(AnalyticsEvent.RecommendOpen)
                                }
                            }
                        }.addTo(this)
                    }

                    VerticalSpaceModel().apply {
                        id("verticalSpace_recommendList")
                        height(8)
                    }.addTo(this)
                }
            }
        }

        // This spacer is added after the loop even when every section was skipped, leaving 72
        // units below the last visible block.
        VerticalSpaceModel().apply {
            id("verticalSpace_bottom")
            height(72)
        }.addTo(this)
    }

    /**
     * The order value goes into the id, and visibility is handled by setVisible rather than by
     * leaving the model out, so the menu model is present even when hidden.
     */
    private fun showMenuTabList(visible: Boolean, order: Int) {
        MenuTabList().apply {
            id("menuTabList: $order")
            setVisible(visible)
            // Each tab handler runs the same steps in the same order: report the click to
            // ClickInstrumentation with the controller and view, log it, call the view model's
            // navigation method, then track a fixed event.
            onChallengeClick { view ->
                ClickInstrumentation.onClick(arrayOf<Any?>(this@HomeController, view))
                Debug.log("onChallengeClick")
                homeViewModel.openChallenge()
                Tracker.track(HomeEvent.ChallengeClick)
            }
            // The ranking tab calls openRanking, which is separate from onRankingGroupSelected
            // used by the ranking section's group taps.
            onRankingClick { view ->
                ClickInstrumentation.onClick(arrayOf<Any?>(this@HomeController, view))
                Debug.log("onRankingClick")
                homeViewModel.openRanking()
                Tracker.track(HomeEvent.RankingClick)
            }
            // The third tab follows the same pattern, calling openZenwa and tracking ZenwaClick.
            onZenwaClick { view ->
                ClickInstrumentation.onClick(arrayOf<Any?>(this@HomeController, view))
                Debug.log("onZenwaClick")
                homeViewModel.openZenwa()
                Tracker.track(HomeEvent.ZenwaClick)
            }
        }.addTo(this)
    }

    /**
     * The test uses the section's order value rather than its position in the list, so a big
     * carousel listed second but carrying order 0 still gets the menu tab list.
     */
    private fun isFirstView(order: Int): Boolean = order == 0
}
