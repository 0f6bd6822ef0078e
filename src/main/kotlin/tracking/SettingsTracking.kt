/*
 * Tracker extensions that only format their arguments into one debug log line each.
 */
package tracking

import timber.log.Timber

/** Tracker members the settings screens call (the settings screens reach it as AnalyticsTracker and ScreenTracker). */
fun Tracker.trackProfileRegistered(sex: qd.Sex?, age: qd.Age?) {
    // Either value may be null; the log then shows the text null.
    Timber.d("profile registered %s %s", sex, age)
}

fun Tracker.track(event: AnalyticsEvent) {
    Timber.d("event %s", event)
}

fun Tracker.trackScreen(screen: Tracker.Screen) {
    Timber.d("screen %s", screen)
}

fun Tracker.setUserProperties(properties: List<Tracker.UserProperty>) {
    Timber.d("user properties %s", properties)
}

fun Tracker.track(category: Tracker.Category) {
    Timber.d("category %s", category)
}
