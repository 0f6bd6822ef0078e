/*
 * A no-argument callback that, when invoked, posts a ShowLoading event to the view model's
 * eventState.
 */
package jp.co.obnoto.mangapark.ui.manga.chapter.viewer.horizontal

import common.SpecialEvent

private class LoadingStateAction(private val model: MangaChapterHorizontalViewerViewModel) : () -> Unit {
    override fun invoke() {
        model.eventState.value = SpecialEvent(HorizontalViewerEvent.ShowLoading)
    }
}
