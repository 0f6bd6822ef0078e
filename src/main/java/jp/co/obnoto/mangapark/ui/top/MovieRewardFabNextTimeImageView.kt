/*
 * An image view with the same slide-and-fade behaviour as CustomFloatingActionButton2, exposed as
 * animateHide and animateShow instead of overriding show and hide. state guards both calls: HIDE
 * or ANIMATING stops a hide, and SHOW or ANIMATING stops a show. A hide sets ANIMATING when it
 * starts and HIDE, after gone(), when it ends. A show calls visible() and sets SHOW as soon as it
 * starts, so only a running hide blocks the other call.
 */
package jp.co.obnoto.mangapark.ui.top

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import androidx.appcompat.widget.AppCompatImageView
import jp.co.obnoto.mangapark.util.extension.gone
import jp.co.obnoto.mangapark.util.extension.visible

class MovieRewardFabNextTimeImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(
    context,
    attrs,
    defStyleAttr
) {

    enum class NextTimeVisibility {
        SHOW,
        HIDE,
        ANIMATING
    }

    /**
     * Computed once after the superclass constructor has applied attrs, so an XML visibility sets
     * the first state; later direct visibility changes do not update it.
     */
    private var state = if (visibility == View.VISIBLE) NextTimeVisibility.SHOW else NextTimeVisibility.HIDE

    private fun setState(nextTimeVisibility: NextTimeVisibility) {
        state = nextTimeVisibility
    }

    fun animateHide() {
        if (state == NextTimeVisibility.HIDE || state == NextTimeVisibility.ANIMATING) return

        // Example: on a 40px-tall view the Y offset goes from 0 to 40px over 150ms while alpha
        // falls from 1 to 0.
        val translate = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            1f
        )
        translate.duration = 150L
        val alpha = AlphaAnimation(1f, 0f)
        alpha.duration = 150L
        // true shares the AccelerateInterpolator below between the slide and the fade.
        val animation = AnimationSet(true)
        animation.interpolator = AccelerateInterpolator()
        animation.addAnimation(translate)
        animation.addAnimation(alpha)
        animation.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    setState(NextTimeVisibility.ANIMATING)
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // HIDE is written only here, after both children finish, so animateShow stays
                    // blocked for the whole 150ms.
                    gone()
                    setState(NextTimeVisibility.HIDE)
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            }
        )
        startAnimation(animation)
    }

    fun animateShow() {
        if (state == NextTimeVisibility.SHOW || state == NextTimeVisibility.ANIMATING) return

        // The view starts one own height below its place and rises to it in 400ms, overshooting
        // briefly, while alpha climbs from 0 to 1 in 300ms.
        val translate = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            1f,
            Animation.RELATIVE_TO_SELF,
            0f
        )
        translate.duration = 400L
        translate.interpolator = OvershootInterpolator()
        val alpha = AlphaAnimation(0f, 1f)
        alpha.duration = 300L
        // false keeps the overshoot on the slide alone; the fade keeps its own interpolator.
        val animation = AnimationSet(false)
        animation.addAnimation(translate)
        animation.addAnimation(alpha)
        animation.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    visible()
                    // Because SHOW is set at the start, animateHide can interrupt the slide-in,
                    // whereas animateShow during a hide returns early.
                    setState(NextTimeVisibility.SHOW)
                }

                override fun onAnimationEnd(animation: Animation?) {
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            }
        )
        startAnimation(animation)
    }
}
