/*
 * Tracker extensions that write the opened chapter or volume id to the debug log and do nothing
 * else.
 */
package tracking

import timber.log.Timber

/** Tracker members the volume and issue screens call (their `AnalyticsTracker` points at Tracker). */
fun Tracker.track(chapterId: Int) {
    Timber.d("viewer opened %d", chapterId)
}

fun Tracker.trackVolume(volumeId: Int) {
    Timber.d("volume opened %d", volumeId)
}
