/*
 * Plain data classes that name what happened on a title's detail page. Each carries the title id
 * and, where needed, the chapter, volume, event or screen it concerns.
 */
package tracking

/** What the title detail reports. */
sealed class TrackEvent {
    data class BookmarkToggled(val titleId: Int, val screenName: String, val bookmarked: Boolean) : TrackEvent()
    data class TitleClosed(val titleId: Int) : TrackEvent()
    data class PageLoaded(val titleId: Int, val titleName: String) : TrackEvent()
    data class EventClicked(val titleId: Int, val eventId: Int) : TrackEvent()
    data class TitleShared(val titleId: Int, val screenName: String) : TrackEvent()
    data class VolumeSelected(val titleId: Int, val volumeId: Int, val titleName: String) : TrackEvent()
    data class RatingOpened(val titleId: Int) : TrackEvent()
    data class EpisodeSelected(val titleId: Int) : TrackEvent()
    data class ChapterTapped(val titleId: Int, val sourceChapterId: Int, val isCurrentChapter: Boolean) : TrackEvent()
    /**
     * On top of the tapped-chapter data, this adds the chapter's index, its volume id and whether
     * it was read.
     */
    data class ChapterRead(val titleId: Int, val sourceChapterId: Int, val chapterIndex: Int, val volumeId: Int, val isRead: Boolean) : TrackEvent()
}
