/*
 * A Carousel that returns null for its item animator and snap helper, so items neither animate nor
 * snap while scrolling.
 */
package jp.co.obnoto.mangapark.view.common

import android.content.Context
import android.util.AttributeSet
import com.airbnb.epoxy.Carousel

class NoSnapCarousel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Carousel(context, attrs, defStyleAttr) {

    override fun getItemAnimator(): Nothing? = null

    override fun getSnapHelperFactory(): Nothing? = null
}
