/*
 * Defines the one-shot requests that the manga title detail sends to its screen, as a sealed
 * hierarchy so that a `when` over them can cover every case. The objects carry no data and compare
 * by identity. The data classes carry what the screen needs to act, such as a string resource, an
 * API error, a chapter or the ids to navigate with. The Tracker extensions in this file write the
 * event to Timber's debug log.
 */
package jp.co.obnoto.mangapark.ui.manga.title.detail

import androidx.annotation.StringRes
import domain.Tag
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.data.model.Sns
import jp.co.obnoto.mangapark.model.request.MangaChapterViewerRequest
import jp.co.obnoto.mangapark.data.model.SearchCategory
import timber.log.Timber
import tracking.AnalyticsEvent
import tracking.TrackEvent
import tracking.Tracker

/** What the title detail asks its screen to do, once each. */
sealed class TitleListState {
    object ShowLoading : TitleListState()
    object HideLoading : TitleListState()
    object Close : TitleListState()
    object ShowRewardRequested : TitleListState()
    data class ShowToast(@StringRes val messageRes: Int) : TitleListState()
    data class ShowError(val error: ApiError) : TitleListState()
    data class ChapterIndexSelected(val index: Int) : TitleListState()
    /** A chapter that needs coins or a movie: the screen offers the ways to open it. */
    data class RewardDialog(
        val chapter: Chapter,
        val movieReward: MovieReward?,
        val billingItem: BillingItem?,
        val titleId: Int,
        val rewardAvailable: Boolean,
        val titleName: String
    ) : TitleListState()
    data class EventClicked(val event: Event) : TitleListState()
    data class ShareSns(val sns: Sns) : TitleListState()
    data class VolumeSelected(val volumeId: Int) : TitleListState()
    data class OpenReview(val id: Int, val reviewUrl: String) : TitleListState()
    data class EpisodeSelected(val chapterId: Int) : TitleListState()
    data class AdTarget(val target: SearchCategory) : TitleListState()
    data class TagSelected(val tag: Tag) : TitleListState()
    data class OpenChapterViewer(val request: MangaChapterViewerRequest) : TitleListState()
}

/** The movie settings' availability as a property, as the view model reads it. */
internal val MovieReward.isAvailable: Boolean get() = isAvailable()

/** The title detail's events; like every event of the Tracker they go to the log. */
internal fun Tracker.track(event: TrackEvent) = Timber.d("event %s", event)

/**
 * Works like track above: it only formats the event with its toString() into one debug log line.
 */
internal fun Tracker.logEvent(event: AnalyticsEvent) = Timber.d("event %s", event)
