/*
 * Tracker extensions that either log an id or forward to Tracker's own methods.
 */
package tracking

import timber.log.Timber

/** Tracker members the store lists call (their `AnalyticsTracker` points at Tracker). */
fun Tracker.trackViewerOpen(chapterId: Int) {
    Timber.d("viewer opened %d", chapterId)
}

fun Tracker.trackMangaViewer(mangaViewerId: Int) {
    Timber.d("manga viewer opened %d", mangaViewerId)
}

fun Tracker.trackSearch(event: SearchTrackEvent) = sendEvent(event)

/**
 * Kotlin prefers a member over an extension, so this resolves to the member track(AnalyticsEvent),
 * which logs the event as a screen.
 */
fun Tracker.trackAnalytics(event: AnalyticsEvent) = track(event)
