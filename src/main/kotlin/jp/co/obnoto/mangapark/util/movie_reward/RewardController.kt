/*
 * Measures the time from start to reset: a start at 10000 ms and a reset at 12500 ms tracks 2500,
 * and a reset without a start tracks nothing.
 */
package jp.co.obnoto.mangapark.util.movie_reward

import android.os.SystemClock
import tracking.Tracker

/** Times a reward flow from its start to the first movie shown, and reports that time. */
class RewardController(private val tracker: Tracker) {

    private var startedAt = 0L

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    /** A movie is showing: reports the wait and ends the timing. */
    fun reset() {
        if (startedAt != 0L) tracker.track("movie_reward_wait_ms", SystemClock.elapsedRealtime() - startedAt)
        // Zeroing here makes a second reset report nothing.
        startedAt = 0L
    }
}
