/*
 * Supplies a plain top-to-bottom LinearLayoutManager and no snap helper, so a fling stops wherever
 * it ends.
 */
package jp.co.obnoto.mangapark.view.manga.viewer

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The viewer's pages one under another, scrolled freely. */
class VerticalViewerFragment : ViewerPagesFragment() {
    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager =
        LinearLayoutManager(context, RecyclerView.VERTICAL, false)

    override fun attachSnap(pages: RecyclerView) = Unit
}
