/*
 * Adds a centred ProgressBar to the Activity's content view and removes it again, driven by
 * isShown and showDelayed. One main-thread Handler holds every pending show or removal, and each
 * new request clears it first.
 */
package jp.co.obnoto.mangapark.view.common

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * The progress indicator BaseActivity shows over its content. A delayed show appears only after
 * the delay and, once shown, stays at least the given time so that it does not flash.
 */
class ProgressController(private val activity: Activity) {

    private val handler = Handler(Looper.getMainLooper())
    private var progress: ProgressBar? = null
    private var shownAt = 0L
    private var minimumShown = 0L

    var isShown: Boolean = false
        set(value) {
            field = value
            handler.removeCallbacksAndMessages(null)
            if (value) attach() else detachAfterMinimum()
        }

    /**
     * Example: showDelayed(500, 1000) followed by isShown = false at 300 ms cancels the show;
     * isShown = false at 800 ms instead finds the bar shown since 500 ms and removes it at 1500
     * ms.
     */
    fun showDelayed(delay: Long, untilFinish: Long) {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            minimumShown = untilFinish
            isShown = true
        }, delay)
    }

    private fun attach() {
        // If the bar is already attached, it keeps the bar and its start time, so a re-show before
        // a pending removal just cancels that removal.
        if (progress != null) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        progress = ProgressBar(activity).also {
            content.addView(it, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            ))
        }
        shownAt = SystemClock.uptimeMillis()
    }

    private fun detachAfterMinimum() {
        // minimumShown is set only by a delayed show and cleared on removal, so a bar shown only
        // directly is removed at once.
        val remaining = shownAt + minimumShown - SystemClock.uptimeMillis()
        if (progress != null && remaining > 0) {
            handler.postDelayed(::detach, remaining)
        } else {
            detach()
        }
    }

    private fun detach() {
        progress?.let { (it.parent as? ViewGroup)?.removeView(it) }
        progress = null
        // Reset so that the next direct show carries no minimum from an earlier delayed one.
        minimumShown = 0L
    }
}
