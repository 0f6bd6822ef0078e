package tracking

import timber.log.Timber

/** Tracker members the coin shop, the offer wall and the movie-reward popup call (clusters §5: their trackers point at Tracker). */
fun Tracker.track(params: List<Tracker.TrackerParams>) {
    Timber.d("event %s", params.joinToString { "${it.key}=${it.value}" })
}

fun Tracker.track(screen: Tracker.Screen) = trackScreenView(screen)
