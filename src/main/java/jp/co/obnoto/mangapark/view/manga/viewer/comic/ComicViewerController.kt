package jp.co.obnoto.mangapark.view.manga.viewer.comic

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.ComicPageItem
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.MangaViewData
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerViewModel
import jp.co.obnoto.mangapark.view.manga.viewer.comic.viewmodel.ComicViewModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.HorizontalPageModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.LandscapePageModel
import jp.co.obnoto.mangapark.view.manga.viewer.common.model.PortraitVerticalPageModel

/**
 * Epoxy controller that turns comic page items into page models, with every tap forwarded to the
 * viewer view model.
 */
class ComicViewerController(
    val viewModel: MangaViewerViewModel,
    private val viewData: MangaViewData.ViewerDataHolder
) : TypedEpoxyController<List<ComicPageItem>>() {

    /**
     * A null list builds nothing, not even the chapter-end view, so the end page only appears once
     * page data has been set.
     */
    override fun buildModels(data: List<ComicPageItem>?) {
        if (data == null) return
        data.forEachIndexed { index, page ->
            when (page) {
                is ComicPageItem.HorizontalPage -> {
                    // Each page id joins a per-type prefix with the list index, so a page's
                    // identity follows its position, not its content; reordering or inserting
                    // pages changes ids and rebinds every later page. The three prefixes differ,
                    // so two pages of different types at the same index never share an id.
                    HorizontalPageModel(page)
                        .id("portraitHorizontalPageView $index")
                        .onPageTapped { x, y -> viewModel.onPageTapped(x, y) }
                        .addTo(this)
                }

                is ComicPageItem.PortraitVerticalPage -> {
                    PortraitVerticalPageModel(page)
                        .id("portraitVerticalPageView: $index")
                        .onPageTapped { x, y -> viewModel.onPageTapped(x, y) }
                        .addTo(this)
                }

                is ComicPageItem.LandscapePage -> {
                    LandscapePageModel(page)
                        .id("landscapePageView: $index")
                        .onPageTapped { x, y -> viewModel.onPageTapped(x, y) }
                        .addTo(this)
                }
            }
        }

        // Chapter end
        viewData.titleIndex?.let { titleIndex ->
            val chapter = viewData.chapter
            val nextChapter = viewData.nextChapter
            val isNextAvailable = viewData.isNextAvailable
            val isPreviousAvailable = viewData.isPreviousAvailable
            // viewData.chapters is passed to ComicViewModel as its chapters argument.
            val titleIndexes: List<Chapter> = viewData.chapters
            val nextTitleIndex = viewData.nextTitleIndex
            // The chapter-end view is added after all pages, so it is always the last item, and
            // only when titleIndex is non-null. Its fixed id keeps it a single stable item across
            // rebuilds.
            ComicViewModel(
                titleIndex = titleIndex,
                chapter = chapter,
                nextChapter = nextChapter,
                isNextAvailable = isNextAvailable,
                isPreviousAvailable = isPreviousAvailable,
                chapters = titleIndexes,
                nextTitleIndex = nextTitleIndex
            )
                .id("endPageComicView")
                .onChapterSelected { viewModel.selectChapter(it) }
                .onTitleSelected { viewModel.openTitle(it, TitleGenre.MANGA) }
                .onChapterOpened { viewModel.openChapter(it) }
                .onGenreChapterSelected { genre, chapterId -> viewModel.selectGenreChapter(genre, chapterId) }
                .onTitleGenreSelected { titleId, genre -> viewModel.selectTitleGenre(titleId, genre) }
                .addTo(this)
        }
    }
}
