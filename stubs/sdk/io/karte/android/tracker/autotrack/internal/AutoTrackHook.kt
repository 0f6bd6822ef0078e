// Stand-in for the KARTE SDK's auto-tracking hook (io.karte.android.tracker.autotrack.internal),
// the app's one click hook: a hooked action is only logged, not sent anywhere.
package io.karte.android.tracker.autotrack.internal

import android.util.Log

object AutoTrackHook {
    @JvmStatic
    fun hookAction(action: String, args: Array<out Any?>) {
        Log.d("Karte.AutoTrack", "$action ${args.firstOrNull()?.javaClass?.name}")
    }
}
