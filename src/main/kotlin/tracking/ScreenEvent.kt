package tracking

import timber.log.Timber

/** Screen views the store tab reports (clusters §6: analytics.ScreenEvent points here). */
sealed class ScreenEvent {
    object ScreenView : ScreenEvent()
}

fun Tracker.trackScreen(event: ScreenEvent) {
    Timber.d("screen %s", event)
}
