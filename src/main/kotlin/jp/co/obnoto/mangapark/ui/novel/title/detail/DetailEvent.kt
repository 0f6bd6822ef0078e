/*
 * Lists the one-shot events that NovelTitleDetailViewModel sends to NovelTitleDetailFragment
 * through its events LiveData, and adds two Tracker extensions for this package. The fragment
 * turns OpenChapterAccess into a purchase confirmation, OpenViewer into the novel viewer and
 * Reload into a fresh detail request. The category, event and tag cases open other screens, while
 * ShowLoading and HideLoading arrive but change nothing. Both extensions write the event to
 * Timber's debug log.
 */
package jp.co.obnoto.mangapark.ui.novel.title.detail

import domain.Tag
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.model.request.NovelChapterViewerRequest
import jp.co.obnoto.mangapark.data.model.SearchCategory
import timber.log.Timber
import tracking.AnalyticsEvent
import tracking.SearchTrackEvent
import tracking.Tracker

/** What the novel title detail asks its screen to do (NovelTitleDetailViewModel.events). */
sealed class DetailEvent {
    /** A chapter that needs coins (or a movie) before it opens. */
    data class OpenChapterAccess(
        val chapter: Chapter,
        val movieReward: MovieReward?,
        val unlockInfo: String?,
        val titleId: Int,
        val isCompleted: Boolean
    ) : DetailEvent()

    data class OpenViewer(val request: NovelChapterViewerRequest) : DetailEvent()
    /**
     * messageRes is a string resource id, which the fragment shows as a toast.
     */
    data class ShowMessage(val messageRes: Int) : DetailEvent()
    data class ShowApiError(val error: ApiError) : DetailEvent()
    object ShowLoading : DetailEvent()
    object HideLoading : DetailEvent()
    object Reload : DetailEvent()
    /**
     * code becomes the whole text of the plain-text share.
     */
    data class OpenShare(val titleId: Int, val code: String) : DetailEvent()
    data class OpenCategory(val target: SearchCategory) : DetailEvent()
    data class OpenEvent(val event: Event) : DetailEvent()
    data class OpenTag(val tag: Tag) : DetailEvent()
}

/**
 * This is the same debug logging as the other track extension, overloaded here for search events.
 */
internal fun Tracker.track(event: SearchTrackEvent) = Timber.d("event %s", event)

internal fun Tracker.log(event: AnalyticsEvent) = Timber.d("event %s", event)
