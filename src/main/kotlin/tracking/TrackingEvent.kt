/*
 * Three tap or view records, each holding a title id, name and row position;
 * Tracker.track(TrackingEvent) logs them with the tap prefix.
 */
package tracking

/** Taps on the zenwa tab's rows; positions are one-based. */
sealed class TrackingEvent {
    data class ZenwaTitleViewed(val titleId: Int, val titleName: String, val position: Int) : TrackingEvent()
    data class ZenwaTitleTapped(val titleId: Int, val titleName: String, val position: Int) : TrackingEvent()
    data class ZenwaIndexTapped(val titleId: Int, val titleName: String, val position: Int) : TrackingEvent()
}
