/*
 * The lab title detail's one-shot events, plus file-level helpers. Both Tracker extensions here
 * only write the event to the debug log through Timber and send nothing. chapterId() returns the
 * chapter's id.
 */
package jp.co.obnoto.mangapark.ui.lab.title.detail

import androidx.annotation.StringRes
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.model.request.LabChapterViewerRequest
import timber.log.Timber
import tracking.AnalyticsEvent
import tracking.SearchTrackEvent
import tracking.Tracker

/** What the lab title detail asks its screen to do, once each. */
sealed class LabTitleEvent {
    object Finish : LabTitleEvent()
    data class ShowMessage(@StringRes val messageRes: Int) : LabTitleEvent()
    /**
     * titleId travels with the share, but the fragment's handler uses only url and text.
     */
    data class OpenShare(val titleId: Int, val url: String, val text: String) : LabTitleEvent()
    data class OpenAuthor(val titleId: Int, val authorName: String) : LabTitleEvent()
    data class OpenLabChapterViewer(val request: LabChapterViewerRequest) : LabTitleEvent()
}

/** The lab title detail's events; like every event of the Tracker they go to the log. */
internal fun Tracker.sendSearchTrack(event: SearchTrackEvent) = Timber.d("event %s", event)

internal fun Tracker.sendAnalytics(event: AnalyticsEvent) = Timber.d("event %s", event)

internal fun Chapter.chapterId() = id
