/*
 * Checks how PageIndicatorView follows a horizontal RecyclerView. `list` builds a list that is
 * already measured and laid out, so it has child views before the indicator is attached.
 * `selectedDots` reads back which dot images were created from the selected-dot drawable. One test
 * attaches the indicator, scrolls the list and compares the selected dot; the other attaches to a
 * list without a LinearLayoutManager and expects it to throw.
 */
package jp.co.obnoto.mangapark.view.common

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.test.core.app.ApplicationProvider
import jp.co.obnoto.mangapark.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageIndicatorViewTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * The view is 100 px square and every item is 100 px wide, so exactly one item fills it. The
     * EXACTLY specs plus the immediate layout give the list real children and offsets, so scrollBy
     * moves items even though the list is never attached to a window.
     */
    private fun list(count: Int) = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(100, 100)
                }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = count
        }
        measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        layout(0, 0, 100, 100)
    }

    /**
     * Returns the child indices whose ImageView drawable Robolectric recorded as created from
     * top_selected_item_dot. It only recognises dots set from a resource id, and it assumes every
     * child is an ImageView.
     */
    private fun PageIndicatorView.selectedDots() = (0 until childCount).filter {
        shadowOf((getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.top_selected_item_dot
    }

    @Test
    fun theDotOfTheFirstVisiblePageIsSelectedAndRepeatsWrapAround() {
        val recyclerView = list(7)
        val indicator = PageIndicatorView(context)

        // Seven items shared over three dots, so three children are expected, with dot 0 selected
        // while item 0 is first visible.
        indicator.attachToRecyclerView(recyclerView, 3)
        assertEquals(3, indicator.childCount)
        assertEquals(listOf(0), indicator.selectedDots())

        // With 100 px items, scrolling 450 px leaves item 4 first visible. With 3 dots, wrapping
        // around gives 4 mod 3 = 1, so dot 1 is expected.
        recyclerView.scrollBy(450, 0)
        assertEquals(listOf(1), indicator.selectedDots())
    }

    /**
     * Any Exception satisfies the test, so the exact type thrown on refusal is not pinned down.
     */
    @Test(expected = Exception::class)
    fun aListWithoutLinearLayoutManagerIsRefused() {
        // The staggered grid manager replaces the linear one that list() installed and laid out
        // with.
        val recyclerView = list(3).apply { layoutManager = StaggeredGridLayoutManager(2, RecyclerView.VERTICAL) }
        PageIndicatorView(context).attachToRecyclerView(recyclerView, 3)
    }
}
