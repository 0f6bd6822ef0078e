/*
 * Bolds the text of the selected tab and sets the text of a tab that loses selection back to a
 * configurable typeface. It does this by listening to the selection events of the TabLayout it
 * extends. The listener is registered at construction, and both callbacks go through
 * setTabTypeface, which finds a tab's TextView by its position among the child views.
 */
package jp.co.obnoto.mangapark.core.ui.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.tabs.TabLayout

/**
 * 選択時にフォントをboldにするTabLayout
 */
class SelectedBoldTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TabLayout(context, attrs, defStyleAttr) {

    /**
     * Applied only when a tab is unselected, so changing it does not restyle tabs already showing.
     */
    var unselectedTypeFace: Typeface = Typeface.DEFAULT

    init {
        addTabSelectionListener()
    }

    private fun addTabSelectionListener() {
        addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab) {
                val textView = tab.parent
                    ?.getChildAt(0)
                    .let { it as ViewGroup }
                    .getChildAt(0) as LinearLayout
                setTabTypeface(tab.position, Typeface.DEFAULT_BOLD)
            }

            override fun onTabUnselected(tab: Tab) {
                setTabTypeface(tab.position, unselectedTypeFace)
            }

            // Reselecting a tab changes nothing, so a tab that is already bold stays bold.
            override fun onTabReselected(tab: Tab) {}
        })
    }

    /**
     * Walks fixed child positions: child 0 of this layout holds one LinearLayout per tab, and that
     * layout's child 1 is taken as the label. Any other structure, or an index with no child,
     * makes a cast throw.
     */
    fun getTabTextView(index: Int): TextView {
        return (getChildAt(0) as ViewGroup)
            .getChildAt(index)
            .let { it as LinearLayout }
            .getChildAt(1)
            .let { it as TextView }
    }

    fun setTabTypeface(index: Int, typeface: Typeface) {
        getTabTextView(index).setTypeface(typeface)
    }
}
