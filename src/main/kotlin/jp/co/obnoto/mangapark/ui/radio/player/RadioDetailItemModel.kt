/*
 * An Epoxy model that binds one radio episode onto the item_radio_chapter layout. It colours the
 * row from Colors2 and fills the name, date and price texts. The price text comes from the
 * overridable priceText, so a subclass can replace only that part.
 */
package jp.co.obnoto.mangapark.ui.radio.player

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.model.Colors2

/** The player's next radio episode (item_radio_chapter): its name, date and, while locked, its price. */
open class RadioDetailItemModel(private val chapter: Chapter, private val colors: Colors2) : EpoxyModel<View>() {
    private var clickListener: View.OnClickListener? = null

    /**
     * Must be set before bind to take effect; an unset listener binds null, clearing any earlier
     * click on a reused view.
     */
    fun clickListener(listener: View.OnClickListener) {
        clickListener = listener
    }

    override fun getDefaultLayout() = R.layout.item_radio_chapter

    /**
     * A FREE episode gets an empty string so the price text is blanked; every other access type
     * shows freePrice in the price string.
     */
    protected open fun priceText(view: View): String =
        if (chapter.accessType == Chapter.AccessState.FREE) "" else view.context.getString(R.string.radio_player_price, chapter.freePrice)

    override fun bind(view: View) {
        view.setBackgroundColor(colors.bg)
        view.findViewById<TextView>(R.id.radio_chapter_name).apply {
            // trim drops the joining space when subName is empty, so "Ep 1" and "" give "Ep 1".
            text = "${chapter.name} ${chapter.subName}".trim()
            setTextColor(colors.subject)
        }
        view.findViewById<TextView>(R.id.radio_chapter_date).text = chapter.dateLabel
        view.findViewById<TextView>(R.id.radio_chapter_price).text = priceText(view)
        view.setOnClickListener(clickListener)
    }
}
