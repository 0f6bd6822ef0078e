/*
 * Shows its children in a frame whose height animates between a fixed collapsed height and the
 * height measured from its content. Every onMeasure that is not mid-animation measures the content
 * again and stores that value as the expanded height. expand and collapse start a Scroller between
 * the two heights and post a Runnable. Each frame, the Runnable copies the scroller's current Y
 * into layoutParams.height; when the scroll ends, it sets the final state and notifies the
 * listener. The state field drives both measuring and the guards that drop new requests while
 * moving.
 */
package jp.co.obnoto.mangapark.view.manga.title_detail

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Scroller
import com.google.android.flexbox.FlexboxLayout
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.util.ColorUtil

class ExpandableLayout : FrameLayout {

    /**
     * Each constructor sets the same heights: collapseHeight is PADDING_TOP in dp plus
     * FIXED_MIN_HEIGHT through toPx, extraPadding is PADDING_BOTTOM in dp, and expandedHeight is
     * -1 until the first measure. initScroller can read interpolator here because property
     * initializers run before a secondary constructor's body.
     */
    constructor(context: Context) : super(context, null) {
        collapseHeight = ColorUtil.dpToPx(context, PADDING_TOP) + ColorUtil.toPx(context,
            FIXED_MIN_HEIGHT
        )
        extraPadding = ColorUtil.dpToPx(context, PADDING_BOTTOM)
        expandedHeight = -1
        initScroller()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        collapseHeight = ColorUtil.dpToPx(context, PADDING_TOP) + ColorUtil.toPx(context,
            FIXED_MIN_HEIGHT
        )
        extraPadding = ColorUtil.dpToPx(context, PADDING_BOTTOM)
        expandedHeight = -1
        initScroller()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        collapseHeight = ColorUtil.dpToPx(context, PADDING_TOP) + ColorUtil.toPx(context,
            FIXED_MIN_HEIGHT
        )
        extraPadding = ColorUtil.dpToPx(context, PADDING_BOTTOM)
        expandedHeight = -1
        initScroller()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr) {
        collapseHeight = ColorUtil.dpToPx(context, PADDING_TOP) + ColorUtil.toPx(context,
            FIXED_MIN_HEIGHT
        )
        extraPadding = ColorUtil.dpToPx(context, PADDING_BOTTOM)
        expandedHeight = -1
        initScroller()
    }

    private var expandedHeight: Int = 0 /* 展開時の高さ */
    private var extraPadding: Int = 0 /* 折り畳み時の高さに足す追加の高さ */
    private var collapseHeight: Int = 0 /* extraPaddingを足す前の折り畳み時の高さ */
    private var listener: Listener? = null
    /**
     * Starts COLLAPSED, so the first measure reports the collapsed height.
     */
    private var state: State = State.COLLAPSED
    private var scroller: Scroller? = null
    private var animateDuration: Int = 0
    private var interpolator: DecelerateInterpolator = DecelerateInterpolator()
    private val animator: ExpandableLayoutAnimator = ExpandableLayoutAnimator()

    private val expandedMeasuredHeight
        get() = expandedHeight

    /**
     * Example: collapseHeight 120 px and extraPadding 60 px give a collapsed layout 180 px tall.
     */
    private val totalCollapseHeight
        get() = collapseHeight + extraPadding

    enum class State {
        EXPANDED, COLLAPSED, MOVING
    }

    interface Listener {

        fun onExpanded(expandableLayout: ExpandableLayout)
        fun onCollapsed(expandableLayout: ExpandableLayout)
    }

    fun isMoving() = state == State.MOVING

    private fun initScroller() {
        scroller = Scroller(context, interpolator)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        /* 子Viewの高さを計測し、展開時の高さを決定する */
        when {
            isMoving() -> {
                // アニメーション中は展開時の高さを更新しない
            }
            else -> {
                setExpandedMeasuredHeight(measureContentHeight(widthMeasureSpec))
            }
        }

        when {
            // Expanded and collapsed report fixed heights; while moving, the incoming height spec
            // is used, and it follows the layoutParams.height written by the animator.
            isExpanded() -> setMeasuredDimension(widthMeasureSpec, expandedMeasuredHeight)
            isCollapsed() -> setMeasuredDimension(widthMeasureSpec, totalCollapseHeight)
            else -> setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Only affects later measures and animations; it does not request a layout by itself.
     */
    fun setCollapseHeight(height: Int) {
        collapseHeight = height
    }

    private fun setExpandedMeasuredHeight(value: Int) {
        expandedHeight = value
    }

    fun setListener(l: Listener) {
        listener = l
    }

    fun expand() {
        expandAnimated(true)
    }

    fun isCollapsed(): Boolean {
        return state == State.COLLAPSED
    }

    fun isExpanded(): Boolean {
        return state == State.EXPANDED
    }

    fun collapse() {
        collapseAnimated(true)
    }

    private fun expandAnimated(animated: Boolean) {
        // A request made during an animation is dropped, not queued or reversed.
        if (isExpanded() || isMoving()) {
            return
        }
        state = State.MOVING
        val duration = if (animated) {
            getAnimateDuration()
        } else {
            0
        }

        // Example: a collapsed total of 180 and an expanded height of 420 scroll from Y 180 by
        // 240, so currY ends at 420.
        scroller?.startScroll(
            0, totalCollapseHeight,
            0, expandedMeasuredHeight - totalCollapseHeight,
            duration
        )
        // Both callers pass true, so the animator is posted to the view's message queue; the
        // direct run path uses a zero duration.
        if (animated) {
            post(animator)
        } else {
            animator.run()
        }
    }

    private fun collapseAnimated(animated: Boolean) {
        if (isCollapsed() || isMoving()) {
            return
        }
        state = State.MOVING
        val duration = if (animated) {
            getAnimateDuration()
        } else {
            0
        }

        // Starts at the expanded height and moves by the negative difference, so currY ends at
        // totalCollapseHeight, which the animator uses to detect a collapse.
        scroller?.startScroll(
            0,
            expandedMeasuredHeight,
            0, -(expandedMeasuredHeight - totalCollapseHeight),
            duration
        )
        if (animated) {
            post(animator)
        } else {
            animator.run()
        }
    }

    private fun notifyExpanded() {
        listener?.onExpanded(this)
    }

    private fun notifyCollapsed() {
        listener?.onCollapsed(this)
    }

    /**
     * Any value of zero or less falls back to 300 ms.
     */
    private fun getAnimateDuration(): Int {
        return if (animateDuration <= 0) {
            300
        } else {
            animateDuration
        }
    }

    private fun measureContentHeight(widthMeasureSpec: Int): Int {
        var h = 0
        for(idx in 0 until childCount) {
            // A height spec of 0 is UNSPECIFIED, so each child reports its natural height for the
            // given width.
            measureChild(getChildAt(idx), widthMeasureSpec, 0)

            // Children overlap in a FrameLayout, so the tallest child sets the content height;
            // heights 150 and 300 give 300.
            h = kotlin.math.max(h, getChildAt(idx)!!.measuredHeight)
        }

        return addTagPadding(h)
    }

    private fun addTagPadding(contentHeight: Int): Int {
        var tagPadding = 0

        // Needs a descendant ranking_tag_chiramise_relative that contains tag_Flexbox.
        val tagFlex = findViewById<RelativeLayout>(R.id.ranking_tag_chiramise_relative)
            .findViewById<FlexboxLayout>(R.id.tag_Flexbox)

        if (tagFlex.childCount > 0) {
            tagPadding = ColorUtil.dpToPx(context,
                PADDING_TAG
            )

        }

        // Top padding is always added, and tag padding only when the flexbox has at least one
        // child: 300 becomes 300 plus 10 dp plus 10 dp.
        return contentHeight + ColorUtil.dpToPx(context,
            PADDING_TOP
        ) + tagPadding
    }

    /** Scrollerの位置に合わせてレイアウトの高さを更新するRunnable */
    inner class ExpandableLayoutAnimator internal constructor() : Runnable {

        override fun run() {
            // アニメーションで高さを変更する
            if (scroller != null && scroller!!.computeScrollOffset()) {
                // computeScrollOffset moves the scroller to the current time and returns false
                // once it has finished, and each frame posts itself again until then.
                layoutParams.height = scroller?.currY ?: 0
                requestLayout()
                post(this)
            } else {
                // アニメーション終了時に状態を変更する
                /** 展開と折り畳み時は高さが異なるのでこの差で判断する */
                if (scroller?.currY == totalCollapseHeight) {
                    state = State.COLLAPSED
                    notifyCollapsed()
                } else {
                    state = State.EXPANDED
                    notifyExpanded()
                }
            }
        }
    }

    companion object {
        const val FIXED_MIN_HEIGHT = 37
        const val PADDING_TOP = 10
        const val PADDING_BOTTOM = 20
        const val PADDING_TAG = 10
    }
}
