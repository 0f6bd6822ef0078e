/*
 * A callback that resubmits a viewer close request through requestCloseAction, passing along the
 * stored retry callback unchanged.
 */
package jp.co.obnoto.mangapark.ui.manga.chapter.viewer.horizontal

import jp.co.obnoto.mangapark.data.model.ParkRequest

private class ViewerCloseRetryAction(
        private val model: MangaChapterHorizontalViewerViewModel,
        private val request: ParkRequest.ViewerCloseRequest,
        private val retry: () -> Unit
) : () -> Unit {
    override fun invoke() {
        model.requestCloseAction(request, retry)
    }
}
