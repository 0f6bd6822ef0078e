/*
 * Replaces a long animated run to a distant page with an instant jump to the target's neighbour,
 * followed by a one-page smooth scroll. Targets within one position of the first visible item keep
 * the default behaviour, as do layout managers that aren't linear.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.common

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Smooth scroll that first jumps to the page next to a distant target, so that only the last page
 * is animated.
 */
class SkipSmoothScroller(private val recyclerView: RecyclerView) : LinearSmoothScroller(recyclerView.context) {

    // The jump goes through the action, so the scroll measures its distance again after it is laid out.
    override fun updateActionForInterimTarget(action: Action) {
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return super.updateActionForInterimTarget(action)
        val current = manager.findFirstVisibleItemPosition()
        // Example: with first visible 2 and target 10, the scroller jumps to 9 and animates 9 to
        // 10; target 3 uses the default.
        if (current == RecyclerView.NO_POSITION || Math.abs(targetPosition - current) <= 1) return super.updateActionForInterimTarget(action)
        action.jumpTo(if (targetPosition > current) targetPosition - 1 else targetPosition + 1)
    }
}
