/*
 * An event type with a single case. trackScreen logs that object through its default toString,
 * which gives its class name and hash.
 */
package tracking

import timber.log.Timber

/** Screen views the store tab reports. */
sealed class ScreenEvent {
    object ScreenView : ScreenEvent()
}

fun Tracker.trackScreen(event: ScreenEvent) {
    Timber.d("screen %s", event)
}
