/*
 * Logging-only Tracker extensions. A parameter list is logged as key=value pairs joined by commas,
 * e.g. "event a=1, b=2", and a screen is passed on to trackScreenView.
 */
package tracking

import timber.log.Timber

/** Tracker members the coin shop and the movie-reward popup call (their trackers point at Tracker); the offer wall's track(AnalyticsEvent) is in SettingsTracking. */
fun Tracker.track(params: List<Tracker.TrackerParams>) {
    Timber.d("event %s", params.joinToString { "${it.key}=${it.value}" })
}

fun Tracker.track(screen: Tracker.Screen) = trackScreenView(screen)
