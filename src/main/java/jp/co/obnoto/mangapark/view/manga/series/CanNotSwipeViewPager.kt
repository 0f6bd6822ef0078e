/*
 * A ViewPager whose three overrides all return false, so the user can never swipe between pages
 * and page changes can only be made from code.
 */
package jp.co.obnoto.mangapark.view.manga.series

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * ViewPagerの左右スワイプイベントを無視するカスタムViewPager.
 */
class CanNotSwipeViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    override fun canScrollHorizontally(direction: Int): Boolean {
        return false
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    /**
     * Never intercepting means a horizontal drag is not taken away from child views, so the pages
     * keep their own touch handling.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
