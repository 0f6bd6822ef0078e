/*
 * A callback that passes the close result and the request id on to the view model's close
 * handling.
 */
package jp.co.obnoto.mangapark.ui.manga.chapter.viewer.horizontal

import apiresult.ApiResult
import entity.ViewerCloseResult
import jp.co.obnoto.mangapark.data.model.ParkRequest

private class ViewerCloseAction(
        private val model: MangaChapterHorizontalViewerViewModel,
        private val result: ApiResult<*>,
        private val request: ParkRequest.ViewerCloseRequest
) : () -> Unit {
    override fun invoke() {
        // Precondition: result must be an ApiResult.Success holding a ViewerCloseResult, or a cast
        // throws ClassCastException.
        model.handleCloseEvent((result as ApiResult.Success<*>).value as ViewerCloseResult, request.id)
    }
}
