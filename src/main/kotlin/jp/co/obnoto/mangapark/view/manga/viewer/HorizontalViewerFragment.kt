/*
 * Supplies the shared pages fragment with a SkipScrollLayoutManager, and a PagerSnapHelper that
 * settles each fling on a single page.
 */
package jp.co.obnoto.mangapark.view.manga.viewer

import android.content.Context
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.view.manga.viewer.common.SkipScrollLayoutManager

/** The viewer's pages side by side, right to left, one page at a time. */
class HorizontalViewerFragment : ViewerPagesFragment() {
    /**
     * The base fragment calls this in onViewCreated, before attachSnap.
     */
    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager = SkipScrollLayoutManager(context)

    override fun attachSnap(pages: RecyclerView) = PagerSnapHelper().attachToRecyclerView(pages)
}
