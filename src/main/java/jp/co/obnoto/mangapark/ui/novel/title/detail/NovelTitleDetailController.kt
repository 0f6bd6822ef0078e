/*
 * Builds the Epoxy rows for a novel title's detail screen from a NovelTitleDetailState in a fixed
 * order: header, update info, expandable section, a 16-height spacer, banners, sort bar, one row
 * per chapter and a 144-height bottom spacer. Every row's callbacks forward taps to
 * NovelTitleDetailViewModel, the only thing the controller holds. The state arrives through
 * TypedEpoxyController's setData, which calls buildModels again on each new state.
 */
package jp.co.obnoto.mangapark.ui.novel.title.detail

import androidx.compose.runtime.internal.StabilityInferred
import com.airbnb.epoxy.TypedEpoxyController
import common.VerticalSpaceModel
import domain.SortType

@StabilityInferred(parameters = 0)
class NovelTitleDetailController(
    private val viewModel: NovelTitleDetailViewModel,
) : TypedEpoxyController<NovelTitleDetailState>() {
    override fun buildModels(state: NovelTitleDetailState?) {
        // A null state adds no models at all, so the list shows nothing until data is set.
        if (state == null) return
        NovelTitleHeaderModel(state.novelTitle)
            .id("novel title detail header title")
            .onCoverClick { viewModel.onBookmarkClick() }
            .onSynopsisClick { viewModel.showBottomSheet() }
            .addTo(this)
        NovelTitleUpdateInfoModel(
            state.title,
            state.novelTitle,
        )
            .id("novel title detail update info")
            .onTargetSelect { viewModel.onCategoryClick(it) }
            .addTo(this)
        // The expandable row reports a boolean: true shows the bottom sheet, false hides it, both
        // through the view model.
        NovelTitleExpandableModel(
            state = state,
        )
            .id("novel title detail expandable layout")
            .onSynopsisChange { if (it) viewModel.showBottomSheet() else viewModel.hideBottomSheet() }
            .onExpandClick { viewModel.onButtonClick() }
            .addTo(this)
        VerticalSpaceModel()
            .id("bannerTopSpace")
            .height(16)
            .addTo(this)
// バナー
        state.banners.forEach { banner ->
            NovelTitleBannerModel(banner)
                .id("novel title detail banner ${banner.id}")
                .onBannerSelected { viewModel.onEventClick(it) }
                .addTo(
                    this,
                )
        }
        // The sort bar is given the current order, the theme and the chapter count. Its two
        // callbacks are fixed: onSortClick always selects ascending and onOrderClick always
        // selects descending, whatever sortOrder already is.
        NovelChapterSortModel(
            state.sortOrder,
            state.novelTitle.theme,
            state.novelTitle.chapters.size,
        )
            .id("novel title detail sort order")
            .onSortClick {
                viewModel.onSortTypeSelected(SortType.ASC)
            }
            .onOrderClick { viewModel.onSortTypeSelected(SortType.DESC) }
            .addTo(this)
        // Chapters are emitted in the order the list already has, and nothing here sorts them.
        // Each row id includes the chapter id, so a row stays matched to its chapter when the list
        // is rebuilt.
        state.novelTitle.chapters.forEach { titleChapter ->
            NovelTitleChapterModel(
                titleChapter,
                state.novelTitle.theme,
                state.novelTitle.latestChapterId,
                state.readChapterId,
            )
                .id("novel title detail chapter ${titleChapter.id}")
                .onChapterClick {
                    viewModel.onChapterClick(titleChapter)
                }.addTo(this)
        }
        VerticalSpaceModel()
            .id("novel title detail bottom space")
            .height(144)
            .addTo(this)
    }
}
