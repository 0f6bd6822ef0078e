/*
 * Wraps a page number in a callback that reloads chapter access for that page.
 */
package jp.co.obnoto.mangapark.ui.manga.chapter.viewer.horizontal

private class PageLoadAction(
        private val model: MangaChapterHorizontalViewerViewModel,
        private val page: Int
) : () -> Unit {
    override fun invoke() {
        model.loadChapterAccessFromModel(page)
    }
}
