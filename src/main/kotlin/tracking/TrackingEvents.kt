/*
 * Two sealed hierarchies of event values. TrackingEvents go to Tracker.trackAction and are logged
 * as actions. AnalyticsEvent goes to Tracker's track, send, sendScreen, trackScreen and log
 * overloads. Data-class cases are logged with their field names; object cases hold no data and are
 * logged by their default class-and-hash text.
 */
package tracking

/** Taps the coin-consume confirmation reports. */
sealed class TrackingEvents {
    /**
     * from and action are free strings passed on unchanged.
     */
    data class ConsumeAction(val titleId: Int, val chapterId: Int, val from: String, val action: String) : TrackingEvents()
    data class ComicRequest(val chapterId: Int, val chapterName: String) : TrackingEvents()
    data class MagazineRequest(val chapterId: Int, val chapterName: String) : TrackingEvents()
    /**
     * A single shared instance with no fields, so every confirm compares equal.
     */
    object MaintenanceConfirm : TrackingEvents()
}

/** Screens the coin-consume confirmation reports. */
sealed class AnalyticsEvent {
    /**
     * Voice-drama views and comment actions carry the chapter id together with the character or
     * drama they belong to.
     */
    data class VoiceDramaView(val characterId: Int, val characterName: String, val chapterId: Int) : AnalyticsEvent()
    data class CommentAction(val chapterId: Int, val mangaId: Int, val mangaTitle: String) : AnalyticsEvent()
    data class VoiceDramaCommentAction(val voiceDramaId: Int, val title: String, val chapterId: Int) : AnalyticsEvent()
    object Skyflag : AnalyticsEvent()
    object Inquiry : AnalyticsEvent()

    /**
     * genre and from are plain strings, not tied to any enum here.
     */
    data class ConsumeCoinView(
        val titleId: Int,
        val chapterId: Int,
        val genre: String,
        val from: String,
        val titleName: String
    ) : AnalyticsEvent()

    object ZenwaScreenViewed : AnalyticsEvent()
    // The store tab's taps: the row (1-based) and the item tapped, -1 for a row's "more".
    data class UpdatedTag(val rowId: Int, val itemId: Int) : AnalyticsEvent()
    data class ParkLimitedTag(val rowId: Int, val itemId: Int) : AnalyticsEvent()
    data class RankingTag(val rowId: Int, val itemId: Int) : AnalyticsEvent()
    data class MagazineTag(val rowId: Int, val itemId: Int) : AnalyticsEvent()
    data class TimeSaleTag(val rowId: Int, val itemId: Int) : AnalyticsEvent()
    data class FreeVolumeTag(val rowId: Int, val itemId: Int) : AnalyticsEvent()
    data class UnPurchasedUpdatedTag(val rowId: Int, val itemId: Int) : AnalyticsEvent()
    data class RecommendTag(val rowId: Int, val itemId: Int) : AnalyticsEvent()
    /**
     * Carries the event's id in place of an item id.
     */
    data class EventTap(val rowId: Int, val eventId: Int) : AnalyticsEvent()
    object EmptyAction : AnalyticsEvent()
    data class AddToShelf(val titleId: Int, val titleName: String) : AnalyticsEvent()
    data class AddBookmark(val titleId: Int, val titleName: String) : AnalyticsEvent()
    object ScreenClosed : AnalyticsEvent()
    object MaintenanceShown : AnalyticsEvent()
    object ChallengeListScreenView : AnalyticsEvent()
    object AdClick : AnalyticsEvent()
    data class FirstRecommendedTitle(val titleId: Int, val titleName: String) : AnalyticsEvent()
    object RankingListImpression : AnalyticsEvent()
    object TimeSaleComicListImpression : AnalyticsEvent()
    object FreeComicsListScreenView : AnalyticsEvent()
    object ScreenView : AnalyticsEvent()
    /**
     * code is free text, logged next to the title id.
     */
    data class TitleView(val titleId: Int, val code: String) : AnalyticsEvent()
}
