/*
 * Adds a callback to one-page snapping: a scroll listener installed on the attached list passes
 * the snapped view to onSnap each time scrolling comes to rest.
 */
package jp.co.obnoto.mangapark.view.common.snap

import android.view.View
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** Snaps one page at a time and hands [onSnap] the page the list settles on. */
class CallbackSnapHelper(private val onSnap: (View) -> Unit) : PagerSnapHelper() {

    private val idleListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) return
            // Reports only when the list is idle. Without a layout manager or a snap view, nothing
            // is reported.
            recyclerView.layoutManager?.let { findSnapView(it) }?.let(onSnap)
        }
    }

    private var recyclerView: RecyclerView? = null

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        // Unhooks the previous list first, so re-attaching, or attaching null, leaves no stale
        // callback behind.
        this.recyclerView?.removeOnScrollListener(idleListener)
        super.attachToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        recyclerView?.addOnScrollListener(idleListener)
    }
}
