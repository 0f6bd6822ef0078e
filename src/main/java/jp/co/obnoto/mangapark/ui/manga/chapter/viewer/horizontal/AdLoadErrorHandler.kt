/*
 * Handles ad load errors for the horizontal viewer. Only a MaxAdLoadFailedException gets a
 * reaction: it hides loading, then posts a message event. Any other throwable is dropped without
 * effect.
 */
package jp.co.obnoto.mangapark.ui.manga.chapter.viewer.horizontal

import common.SpecialEvent
import logging.Logger
import maxad.MaxAdLoadFailedException

private class AdLoadErrorHandler(private val model: MangaChapterHorizontalViewerViewModel) {
    suspend operator fun invoke(error: Throwable) {
        if (error is MaxAdLoadFailedException) {
            Logger.log("MaxAdLoadFailedException")
            model.eventState.value = SpecialEvent(HorizontalViewerEvent.HideLoading)
            model.eventState.value = SpecialEvent(HorizontalViewerEvent.ShowMessage(2132017413))
        }
    }
}
