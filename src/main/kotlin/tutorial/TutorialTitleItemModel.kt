/*
 * Shows one recommended title as an Epoxy row. The chained setters store the title and the click
 * handler, bind writes the name and sets the tap, and unbind removes the tap. Equality and hash
 * include the title, so Epoxy rebinds a row whose title changed.
 */
package tutorial

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R

/** A title the tutorial recommends, as a list row with its name; a tap goes to [onClick]. */
open class TutorialTitleItemModel : EpoxyModel<View>() {
    private var title: TutorialTitle? = null
    private var clickListener: ((View) -> Unit)? = null

    override fun id(key: CharSequence?): TutorialTitleItemModel = apply { super.id(key) }
    fun tutorialTitle(title: TutorialTitle) = apply { this.title = title }
    fun onClick(listener: (View) -> Unit) = apply { clickListener = listener }

    override fun getDefaultLayout() = R.layout.item_tutorial_title

    override fun bind(view: View) {
        // A null title or index shows an empty name.
        view.findViewById<TextView>(R.id.tutorial_title_name).text = title?.titleIndex?.name
        view.setOnClickListener { clickListener?.invoke(it) }
    }

    /**
     * This keeps a recycled view from calling a stale handler.
     */
    override fun unbind(view: View) = view.setOnClickListener(null)

    override fun equals(other: Any?) = other is TutorialTitleItemModel && super.equals(other) && other.title == title
    override fun hashCode() = 31 * super.hashCode() + title.hashCode()
}
