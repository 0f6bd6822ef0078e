/*
 * Inflates the portrait vertical tutorial layout into itself, so placing this view shows that
 * layout's content.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import jp.co.obnoto.mangapark.R

class PortraitVerticalTutorialView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
  init {
    // Passing this as the root attaches the inflated children directly to this LinearLayout.
    View.inflate(context, R.layout.view_portrait_vertical_tutorial, this)
  }
}
