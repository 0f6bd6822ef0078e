package jp.co.obnoto.mangapark.view.manga.viewer.common

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Smooth scroll that first jumps to the page next to a distant target, so that only the last page
 * is animated.
 */
class SkipSmoothScroller(private val recyclerView: RecyclerView) : LinearSmoothScroller(recyclerView.context) {

    override fun onStart() {
        super.onStart()
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val current = manager.findFirstVisibleItemPosition()
        if (current == RecyclerView.NO_POSITION || Math.abs(targetPosition - current) <= 1) return
        manager.scrollToPosition(if (targetPosition > current) targetPosition - 1 else targetPosition + 1)
    }
}
