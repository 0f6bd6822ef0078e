/*
 * Builds the search top screen as Epoxy models: a spacer, then tag, category, magazine-menu,
 * ad-banner and lab-banner models whose callbacks go to the view model. The expanded flag of
 * SearchTopData only changes the order: when expanded the tag view comes first, otherwise it comes
 * last. Each model keeps the same id in both branches, so Epoxy's diffing can treat a toggle as
 * moved rows rather than removed and re-added ones.
 */
package jp.co.obnoto.mangapark.ui.top.search

import com.airbnb.epoxy.TypedEpoxyController
import common.VerticalSpaceModel_
import entity.MagazineLabel
import jp.co.obnoto.mangapark.ui.top.search.view.SearchCategoryModelView_
import jp.co.obnoto.mangapark.ui.top.search.view.SearchTagModelView_
import listitem.SearchAdBannerModel_
import listitem.SearchLabBannerModel_
import listitem.SearchMagazineMenuModel_
import logging.Logger
import tracing.Trace

class SearchTopController(
    private val viewModel: SearchTopViewModel
) : TypedEpoxyController<SearchTopData>() {

    override fun buildModels(data: SearchTopData) {
        // Logs the tag count on every model build.
        Logger.log("check_build_models1:${data.tags().size}")
        VerticalSpaceModel_()
            .id("verticalSpace_searchTop")
            .height(16)
            .addTo(this)

        // Expanded order is tags, categories, magazines, ad banner, lab banner; collapsed order is
        // categories, magazines, ad banner, lab banner, tags.
        if (data.isExpanded()) {
            SearchTagModelView_(data.tags())
                .id("searchTagView")
                .onGenreSelected { genre, tag ->
                    viewModel.onGenreSelected(genre!!, tag!!)
                }
                .addTo(this)
            SearchCategoryModelView_()
                .id("searchTopCategoryModelView")
                .onSelect { category ->
                    viewModel.onTargetSelected(category!!)
                }
                .addTo(this)
            SearchMagazineMenuModel_()
                .id("searchMagazineMenu")
                .onHanatoyume { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.selectMagazine(MagazineLabel.HANATOYUME)
                }
                .onLala { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.selectMagazine(MagazineLabel.LALA)
                }
                .onYoungAnimal { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.selectMagazine(MagazineLabel.YOUNG_ANIMAL)
                }
                .onMelody { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.selectMagazine(MagazineLabel.MELODY)
                }
                .addTo(this)
            SearchAdBannerModel_()
                .id("searchTopTitlesInAdBanner")
                .onClick { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.onGenreCleared()
                }
                .addTo(this)
            SearchLabBannerModel_()
                .id("searchTopLabBanner")
                .onClick { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.onNoResultsShown()
                }
                .addTo(this)
        } else {
            // This branch repeats the expanded branch's models, ids and callbacks, so a change to
            // one model needs the same change in both branches.
            SearchCategoryModelView_()
                .id("searchTopCategoryModelView")
                .onSelect { category ->
                    viewModel.onTargetSelected(category!!)
                }
                .addTo(this)
            SearchMagazineMenuModel_()
                .id("searchMagazineMenu")
                .onHanatoyume { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.selectMagazine(MagazineLabel.HANATOYUME)
                }
                .onLala { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.selectMagazine(MagazineLabel.LALA)
                }
                .onYoungAnimal { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.selectMagazine(MagazineLabel.YOUNG_ANIMAL)
                }
                .onMelody { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.selectMagazine(MagazineLabel.MELODY)
                }
                .addTo(this)
            SearchAdBannerModel_()
                .id("searchTopTitlesInAdBanner")
                .onClick { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.onGenreCleared()
                }
                .addTo(this)
            SearchLabBannerModel_()
                .id("searchTopLabBanner")
                .onClick { view ->
                    Trace.record(arrayOf<Any?>(this, view))
                    viewModel.onNoResultsShown()
                }
                .addTo(this)
            // Added last here, and with the same "searchTagView" id, the tag view moves between
            // the top and the bottom of the list when expansion toggles.
            SearchTagModelView_(data.tags())
                .id("searchTagView")
                .onGenreSelected { genre, tag ->
                    viewModel.onGenreSelected(genre!!, tag!!)
                }
                .addTo(this)
        }
    }
}
