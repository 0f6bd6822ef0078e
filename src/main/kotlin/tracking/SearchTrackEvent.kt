package tracking

/** Chapter taps and title views the lab title detail reports (clusters §6: `tracking.SearchTrackEvent`). */
sealed class SearchTrackEvent {
    data class ChapterCommentView(val mangaId: Int, val chapterId: Int) : SearchTrackEvent()
    data class ChapterTap(val titleId: Int, val chapterId: Int, val isCurrentReadingChapter: Boolean) : SearchTrackEvent()
    data class ChapterOpen(val titleId: Int, val chapterId: Int, val isNew: Boolean, val isLocked: Boolean, val isRead: Boolean) : SearchTrackEvent()
    data class ViewTitleDetail(val titleId: Int) : SearchTrackEvent()
}
