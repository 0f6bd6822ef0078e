/*
 * A row of dot images that marks which item of a RecyclerView is the first one visible.
 * attachToRecyclerView removes any listener it added before, builds one dot per item through
 * createIndicators, and adds a scroll listener. On each scroll, that listener resets every dot and
 * highlights the dot of the first visible position. The dot list and this layout's child views are
 * filled together, so indicators[i] is child i.
 */
package jp.co.obnoto.mangapark.view.common

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.obnoto.mangapark.R

class PageIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var scrollListener: RecyclerView.OnScrollListener? = null
    private val indicators = mutableListOf<ImageView>()

    fun attachToRecyclerView(recyclerView: RecyclerView, itemCount: Int) {
        // Only a LinearLayoutManager is accepted; any other layout manager throws.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                ?: throw Exception("layoutManager is not LinearLayoutManager.")

        scrollListener?.also { recyclerView.removeOnScrollListener(it) }

        if (itemCount == 0) return

        removeAllViews()
        createIndicators(itemCount)

        val listener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // The modulo maps positions beyond itemCount back onto the dots, e.g. position 7
                // with 5 items lights dot 2; an empty-list position of -1 stays negative and
                // returns early.
                val dotPosition = firstVisibleItemPosition % itemCount
                if (dotPosition < 0) return

                for (i in 0 until itemCount) {
                    indicators[i].setImageResource(R.drawable.top_no_selected_item_dot)
                }
                indicators[dotPosition].setImageResource(R.drawable.top_selected_item_dot)
            }
        }
        scrollListener = listener
        recyclerView.addOnScrollListener(listener)
    }

    private fun createIndicators(itemCount: Int) {
        indicators.clear()
        if (itemCount == 0) return

        for (i in 0 until itemCount) {
            val imageView = ImageView(context)
            imageView.setImageResource(R.drawable.top_no_selected_item_dot)
            // Each dot is dotSize square with half of dotSize as its left and right margin, so
            // neighbouring dots sit one dot width apart.
            val dotSize = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
            val layoutParams = LayoutParams(dotSize, dotSize)
            val margin = dotSize / 2
            layoutParams.setMargins(margin, 0, margin, 0)
            imageView.layoutParams = layoutParams
            indicators.add(imageView)
            addView(indicators[i])
        }

        // 1ページ目を選択済みにする
        indicators[0].setImageResource(R.drawable.top_selected_item_dot)
    }
}
