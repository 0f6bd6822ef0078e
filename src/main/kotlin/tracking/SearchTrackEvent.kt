/*
 * Each case is a data class, so equal values compare equal and are logged with their field names.
 * Tracker takes them through trackScreen and sendEvent, and through the trackSearch extension.
 */
package tracking

/** Chapter taps and title views the lab title detail reports. */
sealed class SearchTrackEvent {
    data class ChapterCommentView(val mangaId: Int, val chapterId: Int) : SearchTrackEvent()
    data class ChapterTap(val titleId: Int, val chapterId: Int, val isCurrentReadingChapter: Boolean) : SearchTrackEvent()
    /**
     * Three flags describe the chapter at opening: new, locked and read.
     */
    data class ChapterOpen(val titleId: Int, val chapterId: Int, val isNew: Boolean, val isLocked: Boolean, val isRead: Boolean) : SearchTrackEvent()
    data class ViewTitleDetail(val titleId: Int) : SearchTrackEvent()
    data class ShareTap(val titleId: Int) : SearchTrackEvent()
    data class ChapterSelect(val titleId: Int, val chapterId: Int, val isCurrentChapter: Boolean) : SearchTrackEvent()
    data class ChapterView(val titleId: Int, val chapterId: Int, val index: Int, val name: String, val isFree: Boolean) : SearchTrackEvent()
    data class EventClick(val titleId: Int, val eventId: Int) : SearchTrackEvent()
    data class ButtonTap(val titleId: Int) : SearchTrackEvent()
    /** A list row tapped: the title it opens and the row's position. */
    data class ItemClick(val transitionComicIndex: Int, val position: Int) : SearchTrackEvent()
    /**
     * The action is free text and is not checked against any list.
     */
    data class FirstRecommendedTitleAction(val titleId: Int, val titleName: String, val action: String) : SearchTrackEvent()
}
