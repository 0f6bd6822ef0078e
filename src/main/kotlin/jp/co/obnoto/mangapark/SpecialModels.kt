/*
 * Binds a special page's description text and its title cards from the page's info, the item and a
 * style. The description row's root view is a TextView. The title card builds a fresh bordered
 * background on each bind and wires separate taps for the card and for its favourite icon.
 */
package jp.co.obnoto.mangapark

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelClass
import jp.co.obnoto.mangapark.data.model.SpecialItemStyle
import jp.co.obnoto.mangapark.data.model.view.MangaSpecialItem
import jp.co.obnoto.mangapark.util.ColorUtil

/** A special page's text under its main visual. */
@EpoxyModelClass
abstract class MangaSpecialDescriptionModel : EpoxyModel<TextView>() {
    @EpoxyAttribute lateinit var description: String
    /**
     * Part of the diff, so a changed colour code rebinds the text even when the description is
     * unchanged.
     */
    @EpoxyAttribute lateinit var info: MangaSpecialItem.Info

    override fun getDefaultLayout() = R.layout.item_manga_special_description

    override fun bind(view: TextView) {
        view.text = description
        view.setTextColor(ColorUtil.toColor(info.colorCode))
    }
}

/** A title of a special page: name, author, comment and its favourite button. */
@EpoxyModelClass
abstract class MangaSpecialItemModel : EpoxyModel<View>() {
    @EpoxyAttribute lateinit var item: MangaSpecialItem.Item
    @EpoxyAttribute lateinit var info: MangaSpecialItem.Info
    @EpoxyAttribute lateinit var style: SpecialItemStyle
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onTitleClick: View.OnClickListener? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onFavoriteClick: View.OnClickListener? = null
    /**
     * With the default 0, setImageResource leaves the favourite icon empty.
     */
    @EpoxyAttribute @JvmField var iconRes: Int = 0

    override fun getDefaultLayout() = R.layout.item_manga_special_title

    override fun bind(view: View) {
        // A new drawable per bind means recycled cards never share one background object.
        // setStroke's width and the corner radius are in pixels, so the border is 2 px wide at any
        // density.
        view.background = GradientDrawable().apply {
            setStroke(2, style.color)
            cornerRadius = style.cornerRadius.toFloat()
        }
        view.findViewById<TextView>(R.id.special_title_name).text = item.titleIndex.name
        view.findViewById<TextView>(R.id.special_title_author).text = item.titleIndex.author
        view.findViewById<TextView>(R.id.special_title_comment).text = item.comment
        view.setOnClickListener(onTitleClick)
        view.findViewById<ImageView>(R.id.special_title_favorite).apply {
            setImageResource(iconRes)
            // Selected mirrors the bookmark flag, so a state-list icon can show both states from
            // the single iconRes.
            isSelected = item.titleIndex.isBookmarking
            // The icon's own listener takes its taps, so they go to onFavoriteClick rather than to
            // the card's onTitleClick.
            setOnClickListener(onFavoriteClick)
        }
    }
}
