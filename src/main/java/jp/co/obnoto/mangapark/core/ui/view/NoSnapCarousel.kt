/*
 * An Epoxy Carousel whose getItemAnimator and getSnapHelperFactory both return null, so the
 * carousel reports no item animator and supplies no snap helper. Scrolling therefore does not
 * settle on item boundaries.
 */
package jp.co.obnoto.mangapark.core.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.epoxy.Carousel

/**
 * SnapHelperを無効化しています
 */
@StabilityInferred(parameters = 1)
internal class NoSnapCarousel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : Carousel(context, attrs, defStyleAttr) {

    override fun getItemAnimator(): RecyclerView.ItemAnimator? {
        return null
    }

    /**
     * With a null factory, Carousel creates no SnapHelper for this view.
     */
    override fun getSnapHelperFactory(): Carousel.SnapHelperFactory? {
        return null
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        if (1 != 0) {
            super.onMeasure(widthSpec, heightSpec)
            return
        }
        setMeasuredDimension(0, 0)
    }
}
