package tracking

/** Taps the coin-consume confirmation reports (clusters §6). */
sealed class TrackingEvents {
    data class ConsumeAction(val titleId: Int, val chapterId: Int, val from: String, val action: String) : TrackingEvents()
    data class ComicRequest(val chapterId: Int, val chapterName: String) : TrackingEvents()
    data class MagazineRequest(val chapterId: Int, val chapterName: String) : TrackingEvents()
    object MaintenanceConfirm : TrackingEvents()
}

/** Screens the coin-consume confirmation reports (clusters §6). */
sealed class AnalyticsEvent {
    object Skyflag : AnalyticsEvent()
    object Inquiry : AnalyticsEvent()

    data class ConsumeCoinView(
        val titleId: Int,
        val chapterId: Int,
        val genre: String,
        val from: String,
        val titleName: String
    ) : AnalyticsEvent()

    object ZenwaScreenViewed : AnalyticsEvent()
    data class AddToShelf(val titleId: Int, val titleName: String) : AnalyticsEvent()
    data class AddBookmark(val titleId: Int, val titleName: String) : AnalyticsEvent()
    object ScreenClosed : AnalyticsEvent()
    object MaintenanceShown : AnalyticsEvent()
}
