/*
 * Lays pages out horizontally in reverse order and sends every smooth scroll request through
 * SkipSmoothScroller instead of the default scroller.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.common

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SkipScrollLayoutManager(context: Context) :
    LinearLayoutManager(context, RecyclerView.HORIZONTAL, true) {

  /**
   * The state argument is ignored; only the target position is handed to the scroller.
   */
  override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
    val smoothScroller = SkipSmoothScroller(recyclerView)
    smoothScroller.targetPosition = position
    startSmoothScroll(smoothScroller)
  }
}
