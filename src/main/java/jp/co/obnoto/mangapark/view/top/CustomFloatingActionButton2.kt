/*
 * Same slide-and-fade button, but here only the state field decides whether a call runs, and
 * visibility is never changed. Each animation keeps its final frame through fillAfter, so after
 * animateHide the button stays in the layout but is drawn one height lower and fully transparent.
 * animateHide needs state SHOW and animateShow needs state HIDE, so the calls must alternate. Both
 * calls are ignored while a hide is ANIMATING.
 */
package jp.co.obnoto.mangapark.view.top

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class CustomFloatingActionButton2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FloatingActionButton(context, attrs, defStyle) {
    /**
     * Starting as SHOW means animateShow does nothing until a hide has finished.
     */
    private var state = VisibilityState.SHOW

    init {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    fun animateHide() {
        if (state == VisibilityState.HIDE || state == VisibilityState.ANIMATING) {
            return
        }
        val translate = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f
        )
        translate.duration = 150
        val alpha = AlphaAnimation(1.0f, 0.0f)
        alpha.duration = 150
        val set = AnimationSet(true)
        set.interpolator = AccelerateInterpolator()
        set.addAnimation(translate)
        set.addAnimation(alpha)
        set.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                state = VisibilityState.ANIMATING
            }

            override fun onAnimationRepeat(animation: Animation) { /* do nothing */
            }

            // HIDE is set only when the hide animation completes, and that is what later lets
            // animateShow run.
            override fun onAnimationEnd(animation: Animation) {
                state = VisibilityState.HIDE
            }
        })
        // Keeps the last frame, one height down at alpha 0, on screen after the animation ends,
        // since nothing here changes the view's visibility.
        set.fillAfter = true
        startAnimation(set)
    }

    fun animateShow() {
        if (state == VisibilityState.SHOW || state == VisibilityState.ANIMATING) {
            return
        }
        val translate = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        )
        translate.duration = 400
        translate.interpolator = OvershootInterpolator()
        val alpha = AlphaAnimation(0.0f, 1.0f)
        alpha.duration = 300
        // With no shared interpolator, the overshoot applies only to the slide, and the fade ends
        // 100 ms before the slide's 400 ms.
        val set = AnimationSet(false)
        set.addAnimation(translate)
        set.addAnimation(alpha)
        set.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // State becomes SHOW at the start of the show, so animateHide is accepted again
                // even while this show is still running.
                state = VisibilityState.SHOW
            }

            override fun onAnimationRepeat(animation: Animation) { /* do nothing */
            }

            override fun onAnimationEnd(animation: Animation) { /* do nothing */
            }
        })
        // Holds the final frame at full opacity and zero offset, replacing the hidden frame kept
        // by the earlier hide.
        set.fillAfter = true
        startAnimation(set)
    }

    enum class VisibilityState {
        SHOW, HIDE, ANIMATING
    }
}
