/*
 * Floating action button that slides down while fading out, or slides up with an overshoot while
 * fading in, using view animations. hideButton and showButton each build a new AnimationSet and
 * listener. The listener records progress in state and passes the actual visibility change to
 * ViewUtils. Only hideButton reads state, to ignore repeated hides while a hide is running;
 * showButton checks only the view's visibility.
 */
package jp.co.obnoto.mangapark.view.top

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import jp.co.obnoto.mangapark.util.ActivityBindings.ViewUtils

class CustomFloatingActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FloatingActionButton(context, attrs, defStyle) {
    /**
     * Set to ANIMATING when a hide starts, HIDE when it ends, and SHOW when a show starts; it
     * starts as SHOW.
     */
    private var state = VisibilityState.SHOW

    init {
        // FIT_CENTER scales the icon to fit inside the button while keeping its aspect ratio.
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    fun hideButton() {
        if (visibility == View.INVISIBLE) {
            return
        }
        if (state == VisibilityState.ANIMATING) {
            return
        }
        // Y moves from 0 to 1.0 of the button's own height, so a 56px-tall button ends 56px below
        // its laid-out place.
        val translate = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f
        )
        translate.duration = 150
        val alpha = AlphaAnimation(1.0f, 0.0f)
        alpha.duration = 150
        // Passing true shares the set's interpolator, so the AccelerateInterpolator drives both
        // the slide and the fade over the same 150 ms.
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

            override fun onAnimationEnd(animation: Animation) {
                // The visibility change waits for the end of the animation, so the button stays
                // drawn while it slides out.
                ViewUtils.hide(this@CustomFloatingActionButton)
                state = VisibilityState.HIDE
            }
        })
        startAnimation(set)
    }

    fun showButton() {
        if (visibility == View.VISIBLE) {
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
        // Passing false lets each child keep its own interpolator and duration: the overshoot
        // slide runs 400 ms while the fade ends at 300 ms.
        val set = AnimationSet(false)
        set.addAnimation(translate)
        set.addAnimation(alpha)
        set.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // The button is shown at the start rather than the end, so it is visible while it
                // slides in.
                ViewUtils.show(this@CustomFloatingActionButton)
                state = VisibilityState.SHOW
            }

            override fun onAnimationRepeat(animation: Animation) { /* do nothing */
            }

            override fun onAnimationEnd(animation: Animation) { /* do nothing */
            }
        })
        startAnimation(set)
    }

    enum class VisibilityState {
        SHOW, HIDE, ANIMATING
    }
}
