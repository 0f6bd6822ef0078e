/*
 * Turns a list of comic page items into Epoxy view models for the magazine viewer, with one model
 * per horizontal, portrait-vertical or landscape page, and every page tap calls toggleUi on the
 * view model. After the pages it adds one end-page model built from the viewer data, and its click
 * callbacks hand navigation to the same view model. Calling setData on this controller triggers
 * buildModels.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.magazine

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.data.model.ComicPageItem
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.ViewerViewData
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerViewModel
import jp.co.obnoto.mangapark.view.manga.viewer.comic.viewmodel.EndPageComicViewModel as ComicViewModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.LandscapePageModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.HorizontalPageModel as PortraitHorizontalPageModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.PortraitVerticalPageModel

/**
 * Both values are fixed at construction, and setData changes only the page list, so the end page
 * always uses the viewer data given here.
 */
class MagazineViewerController(
    private val viewModel: MangaViewerViewModel,
    private val viewData: ViewerViewData.Magazine,
) : TypedEpoxyController<List<ComicPageItem>>() {

    override fun buildModels(pageItems: List<ComicPageItem>?) {
        // A null list builds nothing, not even the end page; an empty list still gets the end page
        // when a title index and current chapter exist.
        if (pageItems == null) return
        // Items of any other type are skipped but still use up an index, so ids follow list
        // position; for example, the item at position 3 gets id "landscapePageView: 3" even if an
        // earlier item was skipped.
        pageItems.forEachIndexed { index, item ->
            when (item) {
                is ComicPageItem.HorizontalPage -> {
                    PortraitHorizontalPageModel(item).apply {
                        id("portraitHorizontalPageView $index")
                        onTap { _, _ -> viewModel.toggleUi() }
                    }.addTo(this)
                }
                is ComicPageItem.PortraitVerticalPage -> {
                    PortraitVerticalPageModel(item).apply {
                        id("portraitVerticalPageView: $index")
                        onTap { _, _ -> viewModel.toggleUi() }
                    }.addTo(this)
                }
                is ComicPageItem.LandscapePage -> {
                    LandscapePageModel(item).apply {
                        id("landscapePageView: $index")
                        onTap { _, _ -> viewModel.toggleUi() }
                    }.addTo(this)
                }
                else -> Unit
            }
        }

        // End page with links to other chapters and titles, shown only when a title index is present
        viewData.titleIndex?.let { titleIndex ->
            ComicViewModel(
                rentalMangaTitle = titleIndex,
                thisChapter = viewData.currentChapter ?: return@let,
                nextChapter = viewData.nextChapter,
                isPurchased = viewData.isTrial,
                isComplete = viewData.isComplete,
                sameSeriesVolumeIssueList = viewData.chapters,
                index = viewData.titleIndex
            ).apply {
                // A fixed id is enough because buildModels adds at most one end page.
                id("endPageComicView")
                onChapterClick = { chapter -> viewModel.openChapter(chapter) }
                // Titles opened from the end page are always opened with the MANGA genre.
                // Genre-specific links use onSameSeriesClick instead.
                onRecommendClick = { titleId -> viewModel.onTitleSelected(titleId, TitleGenre.MANGA) }
                // The next-chapter tap is routed to onChapterSelected (closing this issue first),
                // not to openChapter like the this-issue tap.
                onNextChapterClick = { chapter -> viewModel.onChapterSelected(chapter) }
                // The genre and chapter id from the tap are passed on unchanged.
                onSameSeriesVolumeIssueClick = { titleGenre, chapterId ->
                    viewModel.onGenreSelected(titleGenre, chapterId)
                }
                // Both arguments are ignored, so every same-series tap opens the title list.
                onSameSeriesClick = { _, _ ->
                    viewModel.showTitleList()
                }
            }.addTo(this)
        }
    }

}
