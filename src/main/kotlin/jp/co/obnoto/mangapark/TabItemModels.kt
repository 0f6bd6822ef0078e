/*
 * Builds the rows of the tab screens. Four cell models extend TitleCellModel: each keeps its own
 * item, overrides imageUrl and caption, sometimes the layout, and sets the inherited clickListener
 * through its own setter name. The rest are standalone: a header, a two-title row and
 * generated-attribute models for radio programmes and kana initials. Hand-written models
 * re-declare id to return their own type, so builder calls chain.
 */
package jp.co.obnoto.mangapark

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelClass
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.GravureItem
import jp.co.obnoto.mangapark.data.model.RadioIndex
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.response.lab.LabTitleIndex

/** The gravure tab's first item, shown wide. */
class GravureMainMovieModel : TitleCellModel() {
    /**
     * lateinit: imageUrl and caption read it, so item() must be called before the row binds.
     */
    private lateinit var item: GravureItem

    /**
     * The key and the number together make the row's id; the override only narrows the return type
     * for chaining.
     */
    override fun id(key: CharSequence?, id: Long): GravureMainMovieModel = apply { super.id(key, id) }
    fun item(item: GravureItem) = apply { this.item = item }
    /**
     * Writes the clickListener inherited from TitleCellModel; the other cell models write the same
     * field under their own setter names.
     */
    fun onClick(listener: View.OnClickListener?) = apply { clickListener = listener }

    /**
     * The banner layout, in place of the inherited default, is what shows this first item wide.
     */
    override fun getDefaultLayout() = R.layout.item_banner
    override fun imageUrl() = item.thumbnail().url
    override fun caption(view: View) = item.titleIndex.name
}

/** A gravure item of the gravure tab. */
class GravureItemModel : TitleCellModel() {
    private lateinit var item: GravureItem

    override fun id(key: CharSequence?, id: Long): GravureItemModel = apply { super.id(key, id) }
    fun item(item: GravureItem) = apply { this.item = item }
    fun onClick(listener: View.OnClickListener?) = apply { clickListener = listener }

    /**
     * Keeps the inherited layout, unlike the main movie model, with the same image and caption
     * sources.
     */
    override fun imageUrl() = item.thumbnail().url
    override fun caption(view: View) = item.titleIndex.name
}

/** A banner event of a tab (the seiyu radio tab's event row). */
class EventItemModel : TitleCellModel() {
    private lateinit var event: Event

    override fun id(key: CharSequence?, id: Long): EventItemModel = apply { super.id(key, id) }
    fun event(event: Event) = apply { this.event = event }
    fun clickListener(listener: View.OnClickListener?) = apply { clickListener = listener }

    override fun getDefaultLayout() = R.layout.item_banner
    override fun imageUrl() = event.imgUrl
    /**
     * Events show no caption, only the banner image.
     */
    override fun caption(view: View) = ""
}

/** A lab title of the ranking, with the rank's icon for the first three. */
class TitleRankingModel : TitleCellModel() {
    private lateinit var item: LabTitleIndex
    /**
     * Null for titles that get no rank icon.
     */
    private var rankIcon: Int? = null

    override fun id(key: CharSequence?, id: Long): TitleRankingModel = apply { super.id(key, id) }
    fun item(item: LabTitleIndex) = apply { this.item = item }
    fun rankIcon(icon: Int?) = apply { rankIcon = icon }
    fun onClick(listener: View.OnClickListener?) = apply { clickListener = listener }

    override fun getDefaultLayout() = R.layout.item_title_ranking
    override fun imageUrl() = item.titleIndex.thumbnailUrl
    override fun caption(view: View) = item.titleIndex.name

    override fun bind(view: View) {
        // The base binding runs first, so the rank icon is set on top of it.
        super.bind(view)
        view.findViewById<ImageView>(R.id.rank_icon).apply {
            // INVISIBLE keeps the icon's space, so ranked and unranked cells line up.
            visibility = if (rankIcon == null) View.INVISIBLE else View.VISIBLE
            rankIcon?.let { setImageResource(it) }
        }
    }
}

/** A section heading with an optional icon; a tap opens the section's list. */
class HeaderModel : EpoxyModel<TextView>() {
    private var title = ""
    private var titleRes = 0
    private var icon = 0
    private var clickListener: View.OnClickListener? = null

    override fun id(key: CharSequence?): HeaderModel = apply { super.id(key) }
    override fun id(key: CharSequence?, id: Long): HeaderModel = apply { super.id(key, id) }
    fun title(title: String) = apply { this.title = title }
    fun titleRes(titleRes: Int) = apply { this.titleRes = titleRes }
    fun icon(icon: Int) = apply { this.icon = icon }
    fun onClick(listener: View.OnClickListener?) = apply { clickListener = listener }

    override fun getDefaultLayout() = R.layout.item_tab_header

    override fun bind(view: TextView) {
        // A non-zero titleRes wins: with titleRes set and title("Foo"), the resource's text shows,
        // and title is used only while titleRes stays 0.
        view.text = if (titleRes != 0) view.context.getString(titleRes) else title
        // An icon of 0 means no left drawable, which also clears one left from an earlier binding.
        view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        view.setOnClickListener(clickListener)
    }
}

/** Two titles side by side; a missing one leaves its cell empty. */
class TitleRowModel : EpoxyModel<View>() {
    /**
     * Either title may be null; its cell then stays blank but keeps its place.
     */
    private var first: TitleIndex? = null
    private var second: TitleIndex? = null
    private var firstClick: View.OnClickListener? = null
    private var secondClick: View.OnClickListener? = null

    override fun id(key: CharSequence?): TitleRowModel = apply { super.id(key) }
    override fun id(key: CharSequence?, id: Long): TitleRowModel = apply { super.id(key, id) }
    fun firstTitle(title: TitleIndex?) = apply { first = title }
    fun secondTitle(title: TitleIndex?) = apply { second = title }
    fun onFirstTitleClick(listener: View.OnClickListener?) = apply { firstClick = listener }
    fun onSecondTitleClick(listener: View.OnClickListener?) = apply { secondClick = listener }

    override fun getDefaultLayout() = R.layout.item_title_row

    override fun bind(view: View) {
        cell(view.findViewById(R.id.row_first), first, firstClick)
        cell(view.findViewById(R.id.row_second), second, secondClick)
    }

    private fun cell(cell: View, title: TitleIndex?, click: View.OnClickListener?) {
        // INVISIBLE keeps the missing cell's space, so a lone first title keeps its place in the
        // row.
        cell.visibility = if (title == null) View.INVISIBLE else View.VISIBLE
        val image = cell.findViewById<ImageView>(R.id.cell_image)
        // A missing title gives Glide a null model and the caption null text, clearing what a
        // recycled cell showed.
        com.bumptech.glide.Glide.with(image).load(title?.thumbnailUrl).into(image)
        cell.findViewById<TextView>(R.id.cell_caption).text = title?.name
        cell.setOnClickListener(click)
    }
}

/** A programme of a radio carousel. */
@EpoxyModelClass
abstract class RadioIndexModel : EpoxyModel<View>() {
    /**
     * Part of the diff, so a changed programme rebinds the cell.
     */
    @EpoxyAttribute lateinit var radioIndex: RadioIndex
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var clickListener: View.OnClickListener? = null

    override fun getDefaultLayout() = R.layout.item_title_cell

    override fun bind(view: View) {
        val image = view.findViewById<ImageView>(R.id.cell_image)
        com.bumptech.glide.Glide.with(image).load(radioIndex.thumbnailUrl).into(image)
        // Only the image and the click target are bound; the caption view is left as the layout
        // has it.
        view.setOnClickListener(clickListener)
    }
}

/** One kana row of the voice-actor search. */
@EpoxyModelClass
abstract class SeiyuSearchModel : EpoxyModel<TextView>() {
    @EpoxyAttribute lateinit var initial: String
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var clickListener: View.OnClickListener? = null

    override fun getDefaultLayout() = R.layout.item_seiyu_search

    /**
     * The layout's root must be a TextView; the initial is shown as given.
     */
    override fun bind(view: TextView) {
        view.text = initial
        view.setOnClickListener(clickListener)
    }
}
