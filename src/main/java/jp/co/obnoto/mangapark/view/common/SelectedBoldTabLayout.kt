/*
 * A TabLayout that shows the selected tab's text in bold and gives the tab being left
 * unselectedTypeFace. The listener is added in init, and every change goes through setTabTypeface.
 * That method finds the tab's TextView by its position in this layout's view tree.
 */
package jp.co.obnoto.mangapark.view.common

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import io.karte.android.tracker.autotrack.internal.AutoTrackHook

/**
 * 選択中のタブのみ太字にするTabLayout
 */
class SelectedBoldTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TabLayout(context, attrs, defStyleAttr) {

    init {
        setupTabListener()
    }

    /**
     * Only applied to a tab when it loses selection, so changing it does not restyle tabs already
     * shown.
     */
    var unselectedTypeFace: Typeface =  Typeface.DEFAULT

    private fun setupTabListener() {
        addOnTabSelectedListener(object: OnTabSelectedListener {
            override fun onTabReselected(tab: Tab) {
            }

            override fun onTabSelected(selectedTab: Tab) {
                // The selection is reported to the tracking hook before the bold typeface is
                // applied.
                AutoTrackHook.hookAction("com.google.android.material.tabs.TabLayout${'$'}OnTabSelectedListener#onTabSelected",
                        arrayOf<Any>(selectedTab))
                val slidingTabStrip = ((selectedTab.parent as HorizontalScrollView?)
                        ?.getChildAt(0) as ViewGroup)
                        .getChildAt(0) as LinearLayout
                setTabTypeface(selectedTab.position, Typeface.DEFAULT_BOLD)
            }

            override fun onTabUnselected(unselectedTab: Tab) {
                setTabTypeface(unselectedTab.position, unselectedTypeFace)
            }
        })
    }

    /**
     * 指定したタブのテキストにTypefaceを設定する
     */
    fun setTabTypeface(tabIndex: Int, typeface: Typeface) {
        val tabTextView = getTabTextView(tabIndex)
        tabTextView.typeface = typeface
    }

    /**
     * Child 0 of this layout holds one view per tab, and a tab's TextView is that view's child 1;
     * an index with no tab gives a null child, and the cast then throws.
     */
    fun getTabTextView(index: Int): TextView {
        (getChildAt(0) as ViewGroup).let { viewGroup ->    // 0 -> SlidingTabStrip
            (viewGroup.getChildAt(index) as LinearLayout).let { linearLayout ->    // 1 -> LinearLayout
                return (linearLayout.getChildAt(1) as TextView) // 2 -> TextView
            }
        }
    }
}
