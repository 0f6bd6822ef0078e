/*
 * Builds the Epoxy models for a comic viewer: one page model for each item in the submitted list,
 * then one end-of-chapter model. Each page model's tap callback calls viewModel.toggleUi, and the
 * end model's click callbacks forward to the viewModel's navigation and selection methods.
 * viewData is fixed at construction and the end model is built from it, while the page list
 * arrives through setData.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.comic

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.ComicPageItem
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.ViewerViewData
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerViewModel
import jp.co.obnoto.mangapark.view.manga.viewer.comic.viewmodel.EndPageComicViewModel as ComicViewModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.HorizontalPageModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.LandscapePageModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.PortraitVerticalPageModel

class ComicViewerController(
    val viewModel: MangaViewerViewModel,
    private val viewData: ViewerViewData.Comic
) : TypedEpoxyController<List<ComicPageItem>>() {

    override fun buildModels(data: List<ComicPageItem>?) {
        // A null list adds no models at all, not even the end model, because it returns before the
        // chapter-end block.
        if (data == null) return
        // Ids combine a per-type prefix with the list index, so a landscape page at index 3 gets
        // "landscapePageView: 3". Items of any other subtype add nothing but still use up an
        // index.
        data.forEachIndexed { index, page ->
            when (page) {
                is ComicPageItem.HorizontalPage -> {
                    HorizontalPageModel(page)
                        .id("portraitHorizontalPageView $index")
                        .onPageTapped { _, _ -> viewModel.toggleUi() }
                        .addTo(this)
                }

                is ComicPageItem.PortraitVerticalPage -> {
                    PortraitVerticalPageModel(page)
                        .id("portraitVerticalPageView: $index")
                        .onPageTapped { _, _ -> viewModel.toggleUi() }
                        .addTo(this)
                }

                is ComicPageItem.LandscapePage -> {
                    LandscapePageModel(page)
                        .id("landscapePageView: $index")
                        .onPageTapped { _, _ -> viewModel.toggleUi() }
                        .addTo(this)
                }

                else -> Unit
            }
        }

        // Chapter end
        viewData.titleIndex?.let { titleIndex ->
            val chapter = viewData.currentChapter ?: return@let
            // The end model is added only when titleIndex and currentChapter are both non-null,
            // because return@let above skips the rest of the block.
            val nextChapter = viewData.nextChapter
            val isTrial = viewData.isTrial
            val isComplete = viewData.isComplete
            // viewData.chapters is passed to ComicViewModel as its same-series list.
            val titleIndexes: List<Chapter> = viewData.chapters
            // This reads the same titleIndex already checked by let, so index gets that non-null
            // value.
            val nextTitleIndex = viewData.titleIndex
            // A single fixed id is enough because at most one end model is built in each pass.
            ComicViewModel(
                rentalMangaTitle = titleIndex,
                thisChapter = chapter,
                nextChapter = nextChapter,
                isPurchased = isTrial,
                isComplete = isComplete,
                sameSeriesVolumeIssueList = titleIndexes,
                index = nextTitleIndex
            )
                .id("endPageComicView")
                .apply { onChapterClick = { viewModel.onChapterSelected(it) } }
                .apply { onRecommendClick = { viewModel.onTitleSelected(it, TitleGenre.MANGA) } }
                .apply { onNextChapterClick = { viewModel.openChapter(it) } }
                .apply { onSameSeriesVolumeIssueClick = { genre, chapterId -> viewModel.onGenreSelected(genre, chapterId) } }
                .apply { onSameSeriesClick = { _, _ -> viewModel.showTitleList() } }
                .addTo(this)
        }
    }
}
