/*
 * A horizontal RecyclerView that snaps one page at a time and advances itself. A 3-second timer
 * starts when the view is attached and again whenever scrolling settles. When it fires, it
 * smooth-scrolls to the next item, wrapping from the last item back to the first. Dragging cancels
 * the pending timer. The pending timer lives in one CompositeDisposable that is cleared on drag,
 * idle, detach and restart. Smooth scrolls go through the nested layout manager, which moves more
 * slowly than the default.
 */
package jp.co.obnoto.mangapark.view.common

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class CarouselRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val disposables = CompositeDisposable()
    private val snapHelper = PagerSnapHelper()
    /**
     * Single.timer is cold, so each subscription in setAutoScrollTimer starts a fresh 3-second
     * countdown. The result is delivered on the main thread because the callback scrolls the view.
     */
    private val timer: Single<Long> = Single.timer(3, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    init {
        layoutManager = CarouselLinearLayoutManager(context, HORIZONTAL, false)
        // Remove any fling listener so the snap helper can attach its own
        onFlingListener = null
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    SCROLL_STATE_DRAGGING -> {
                        // Cancelling on drag stops a pending advance from fighting the user's
                        // finger.
                        disposables.clear()
                    }
                    SCROLL_STATE_IDLE -> {
                        // A scroll started by the timer also ends in IDLE, which is what chains
                        // one advance into the next. Clearing first keeps this path from stacking
                        // timers.
                        disposables.clear()
                        setAutoScrollTimer(recyclerView)
                    }
                }
            }
        })
    }

    private fun setAutoScrollTimer(recyclerView: RecyclerView) {
        // With 5 items: if the first visible position is 4 (the last), the view scrolls to 0; if
        // it is 2, it scrolls to 3. With no items, both values are -1, so it targets 0.
        timer.subscribeBy(onSuccess = {
            val position = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val last = (layoutManager as CarouselLinearLayoutManager).itemCount - 1
            recyclerView.smoothScrollToPosition(if (position == last) 0 else position + 1)
        })
                .addTo(disposables)
    }

    fun disposeAutoScroll() {
        disposables.clear()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // attachToRecyclerView throws if another fling listener is already set, which is why init
        // sets it to null.
        snapHelper.attachToRecyclerView(this)
        // This starts the first countdown without waiting for a scroll event.
        setAutoScrollTimer(this)
    }

    override fun onDetachedFromWindow() {
        snapHelper.attachToRecyclerView(null)
        // clear, rather than dispose, keeps the CompositeDisposable usable, so timers can be added
        // again after the view is reattached.
        disposables.clear()
        super.onDetachedFromWindow()
    }

    fun restartAutoScroll() {
        disposeAutoScroll()
        setAutoScrollTimer(this)
    }

    class CarouselLinearLayoutManager(
            context: Context,
            @Orientation orientation: Int,
            reverseLayout: Boolean
    ) : LinearLayoutManager(context, orientation, reverseLayout) {

        override fun smoothScrollToPosition(recyclerView: RecyclerView, state: State, position: Int) {
            val layout = object : LinearSmoothScroller(recyclerView.context) {

                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    // The result is milliseconds per pixel: at 420 dpi, 70/420 is about 0.167 ms
                    // per pixel. That is 2.8 times slower than LinearSmoothScroller's default of
                    // 25 ms per inch.
                    return TIME_OUT_70ms / displayMetrics.densityDpi.toFloat()
                }
            }
            // The target must be set before startSmoothScroll, which uses it to find the
            // destination view.
            layout.targetPosition = position
            startSmoothScroll(layout)
        }

        companion object {
            private const val TIME_OUT_70ms = 70f
        }
    }
}
