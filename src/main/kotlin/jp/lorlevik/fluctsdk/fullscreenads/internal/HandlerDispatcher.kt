/*
 * A thin wrapper over a Handler: postDelayed queues a task, and cancel removes every pending post
 * of that same Runnable.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal

import android.os.Handler

/** Runs the fullscreen parts' timed work on one handler's thread. */
class HandlerDispatcher(private val handler: Handler) {
    fun postDelayed(task: Runnable, delayMillis: Long) {
        handler.postDelayed(task, delayMillis)
    }

    fun cancel(task: Runnable) {
        handler.removeCallbacks(task)
    }
}
