/*
 * An image button styled as the theme's image button; show and hide switch it between visible and
 * gone, so a hidden button takes no layout space.
 */
package jp.co.obnoto.mangapark.view.top

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton

/** The toolbar's search button; the shell shows it on the manga tabs only. */
class SearchButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = androidx.appcompat.R.attr.imageButtonStyle
) : AppCompatImageButton(context, attrs, defStyle) {

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
