/*
 * A FloatingActionButton whose show() and hide() are replaced by view animations. hide slides the
 * button down by its own height while fading out, and show slides it back up with an overshoot
 * while fading in. animationState (SHOW, HIDE or ANIMATING) makes repeated calls return early; it
 * is changed from the animation listeners, not when the call is made. A hide marks ANIMATING at
 * its start and HIDE only at its end, so a show during it is dropped, while a show marks SHOW as
 * soon as it starts.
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
import android.widget.ImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import jp.co.obnoto.mangapark.util.extension.gone
import jp.co.obnoto.mangapark.util.extension.visible

class CustomFloatingActionButton2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FloatingActionButton(
    context,
    attrs,
    defStyleAttr
) {
    enum class FabVisibility {
        SHOW,
        HIDE,
        ANIMATING
    }

    init {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * Initialised after the superclass constructor has applied attrs, so a visibility given in XML
     * decides the starting state.
     */
    private var animationState = if (visibility == View.VISIBLE) FabVisibility.SHOW else FabVisibility.HIDE

    private fun setAnimationState(fabVisibility: FabVisibility) {
        animationState = fabVisibility
    }

    /**
     * Does not call super, so the library's own hide animation is not used. Example: for a
     * 56px-tall button the Y offset goes from 0 to 56px over 150ms while alpha falls from 1 to 0.
     */
    override fun hide() {
        if (animationState == FabVisibility.HIDE || animationState == FabVisibility.ANIMATING) return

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
        // true makes both children share the AccelerateInterpolator set below, so the slide and
        // the fade speed up together.
        val animation = AnimationSet(true)
        animation.interpolator = AccelerateInterpolator()
        animation.addAnimation(translate)
        animation.addAnimation(alpha)
        animation.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    setAnimationState(FabVisibility.ANIMATING)
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // Runs only after both children finish; only then is HIDE recorded, which lets
                    // show() proceed again.
                    gone()
                    setAnimationState(FabVisibility.HIDE)
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            }
        )
        startAnimation(animation)
    }

    /**
     * Example: the button starts one own height below its place and rises to it in 400ms, briefly
     * overshooting, while alpha climbs from 0 to 1 in 300ms.
     */
    override fun show() {
        if (animationState == FabVisibility.SHOW || animationState == FabVisibility.ANIMATING) return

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
        // false keeps each child's own interpolator, so only the slide overshoots; the fade ends
        // 100ms before the 400ms slide.
        val animation = AnimationSet(false)
        animation.addAnimation(translate)
        animation.addAnimation(alpha)
        animation.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    visible()
                    // SHOW is recorded at the start rather than the end, so a hide() called during
                    // the slide-in is not blocked and starts its own animation.
                    setAnimationState(FabVisibility.SHOW)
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
