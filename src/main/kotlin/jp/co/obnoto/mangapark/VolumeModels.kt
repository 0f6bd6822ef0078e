/*
 * Epoxy models for the volume list and volume detail screens: chapter rows, dividers, header
 * messages, the detail header, a three-slot row and a bottom spacer. Each abstract class is
 * annotated @EpoxyModelClass, so Epoxy's processor generates a concrete subclass with setters for
 * every @EpoxyAttribute field, and bind copies those fields onto views found by id in the model's
 * layout. Attributes marked DoNotHash (drawables and listeners) are left out of the generated
 * equals and hashCode, so Epoxy's diffing treats a row as changed only when its hashed data
 * changes. Every lateinit attribute must be set before bind runs.
 */
package jp.co.obnoto.mangapark

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelClass
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.remote.response.VolumeDetailUiState

/** A volume row of the volume list: its name, price or state, and detail / trial / read buttons. */
@EpoxyModelClass
abstract class ChapterEpoxyModel : EpoxyModel<View>() {
    /**
     * Must be set before binding; the name, access state and coin label all come from it.
     */
    @EpoxyAttribute lateinit var chapter: Chapter
    /**
     * Plain ARGB ints; the default 0 is fully transparent, so an unset color leaves invisible text
     * or a clear background.
     */
    @EpoxyAttribute @JvmField var textColor: Int = 0
    @EpoxyAttribute @JvmField var backgroundColor: Int = 0
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var priceBackground: Drawable? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var timeBackground: Drawable? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var thumbStart: Drawable? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var thumbEnd: Drawable? = null
    @EpoxyAttribute @JvmField var isBought: Boolean = false
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onDetailClick: View.OnClickListener? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onPreviewClick: View.OnClickListener? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onViewerClick: View.OnClickListener? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onMenuClick: View.OnClickListener? = null

    override fun getDefaultLayout() = R.layout.item_volume_chapter

    override fun bind(view: View) {
        view.setBackgroundColor(backgroundColor)
        view.findViewById<TextView>(R.id.volume_name).apply {
            text = chapter.name
            setTextColor(textColor)
        }
        view.findViewById<TextView>(R.id.volume_price).apply {
            // A bought volume reads as such; one that needs coins shows its price.
            text = when {
                // Checked first, so a purchased chapter shows the purchased label even when
                // isBought is also true; with neither condition the price view is emptied.
                chapter.accessState == Chapter.AccessState.PURCHASED -> VolumeDetailUiState.PURCHASED
                isBought -> chapter.coinLabel
                else -> ""
            }
            background = priceBackground
        }
        // Each button gets its own listener; a null one clears a listener left from a recycled
        // row.
        view.findViewById<View>(R.id.volume_detail).setOnClickListener(onDetailClick)
        view.findViewById<View>(R.id.volume_preview).setOnClickListener(onPreviewClick)
        view.findViewById<View>(R.id.volume_read).setOnClickListener(onViewerClick)
        view.findViewById<View>(R.id.volume_menu).setOnClickListener(onMenuClick)
    }
}

@EpoxyModelClass
abstract class DividerEpoxyModel : EpoxyModel<View>() {
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var background: Drawable? = null

    override fun getDefaultLayout() = R.layout.item_volume_divider

    /**
     * Sets only the background; a null drawable removes it.
     */
    override fun bind(view: View) {
        view.background = background
    }
}

@EpoxyModelClass
abstract class HeaderEpoxyModel : EpoxyModel<View>() {
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var background: Drawable? = null
    @EpoxyAttribute lateinit var message: String

    override fun getDefaultLayout() = R.layout.item_volume_header_message

    /**
     * The layout's root must itself be a TextView, since bind casts the view to TextView and any
     * other root throws ClassCastException.
     */
    override fun bind(view: View) {
        view.background = background
        (view as TextView).text = message
    }
}

/** The head of a volume page: title, state or price, sale time, buy and trial-read buttons. */
@EpoxyModelClass
abstract class VolumeDetailHeaderModel : EpoxyModel<View>() {
    @EpoxyAttribute @JvmField var showViewAll: Boolean = false
    @EpoxyAttribute lateinit var title: String
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var backgroundDrawable: Drawable? = null
    @EpoxyAttribute lateinit var variant: VolumeDetailUiState.VolumeVariant
    @EpoxyAttribute lateinit var price: String
    @EpoxyAttribute lateinit var remainingTime: String
    @EpoxyAttribute @JvmField var remainingTimeColor: Int = 0
    @EpoxyAttribute @JvmField var remainingTimeTextColor: Int = 0
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var remainingTimeBackgroundColor: Drawable? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var secondaryButtonBackgroundDrawable: Drawable? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var primaryButtonBackgroundDrawable: Drawable? = null
    @EpoxyAttribute lateinit var text: String
    /** Whether the trial-read button shows. */
    @EpoxyAttribute @JvmField var secondaryButtonText: Boolean = false
    /** Whether the buy button shows. */
    @EpoxyAttribute @JvmField var primaryButtonText: Boolean = false
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onViewAllClickListener: View.OnClickListener? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onPrimaryButtonClickListener: View.OnClickListener? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onSecondaryButtonClickListener: View.OnClickListener? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onSmsAlarmToggleClickListener: View.OnClickListener? = null

    override fun getDefaultLayout() = R.layout.item_volume_detail_header

    override fun bind(view: View) {
        view.background = backgroundDrawable
        view.findViewById<TextView>(R.id.volume_title).text = title
        view.findViewById<TextView>(R.id.volume_status).text = text
        view.findViewById<TextView>(R.id.volume_remaining_time).apply {
            this.text = remainingTime
            setTextColor(remainingTimeTextColor)
            background = remainingTimeBackgroundColor
            // An empty remainingTime hides the badge with GONE so it takes no space; any other
            // value shows it.
            visibility = if (remainingTime.isEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<View>(R.id.volume_view_all).apply {
            visibility = if (showViewAll) View.VISIBLE else View.GONE
            setOnClickListener(onViewAllClickListener)
        }
        view.findViewById<Button>(R.id.volume_buy).apply {
            // Visibility follows the boolean primaryButtonText; bind sets no label on the button,
            // only its background and listener.
            visibility = if (primaryButtonText) View.VISIBLE else View.GONE
            background = primaryButtonBackgroundDrawable
            setOnClickListener(onPrimaryButtonClickListener)
        }
        view.findViewById<Button>(R.id.volume_trial).apply {
            visibility = if (secondaryButtonText) View.VISIBLE else View.GONE
            background = secondaryButtonBackgroundDrawable
            setOnClickListener(onSecondaryButtonClickListener)
        }
        // Here volume_menu carries the alarm toggle listener, while ChapterEpoxyModel wires its
        // own volume_menu to onMenuClick.
        view.findViewById<View>(R.id.volume_menu).setOnClickListener(onSmsAlarmToggleClickListener)
    }
}

/** A row of up to three titles or volumes (current, next, previous slot) under a header. */
@EpoxyModelClass
abstract class ThreeColumnsImageModel : EpoxyModel<View>() {
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var backgroundDrawable: Drawable? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var ignoreThumbnailBackgroundDrawable: Drawable? = null
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var strokeDrawable: Drawable? = null
    /**
     * Stored as the root view's tag in bind, so code holding only the view can tell which list
     * section the row belongs to.
     */
    @EpoxyAttribute @JvmField var listSectionKind: Int = 0
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onHeaderClickListener: View.OnClickListener? = null
    @EpoxyAttribute @JvmField var hasTimeSaleVolume: Boolean = false
    /**
     * The first slot has no shown flag: bind always shows it.
     */
    @EpoxyAttribute @JvmField var status: String = ""
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onClickListener: View.OnClickListener? = null
    @EpoxyAttribute @JvmField var url: String = ""
    @EpoxyAttribute @JvmField var hasNextCell: Boolean = false
    @EpoxyAttribute @JvmField var nextHasTimeSaleVolume: Boolean = false
    @EpoxyAttribute @JvmField var nextStatus: String = ""
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var nextOnClickListener: View.OnClickListener? = null
    @EpoxyAttribute @JvmField var nextUrl: String = ""
    @EpoxyAttribute @JvmField var hasPrevCell: Boolean = false
    @EpoxyAttribute @JvmField var prevHasTimeSaleVolume: Boolean = false
    @EpoxyAttribute @JvmField var prevStatus: String = ""
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var prevOnClickListener: View.OnClickListener? = null
    @EpoxyAttribute @JvmField var prevUrl: String = ""

    override fun getDefaultLayout() = R.layout.item_three_columns

    override fun bind(view: View) {
        view.background = backgroundDrawable
        // A boxed Int tag that replaces any tag set earlier on the recycled view.
        view.tag = listSectionKind
        view.findViewById<View>(R.id.three_columns_header).setOnClickListener(onHeaderClickListener)
        // The first cell passes true for shown; the second slot follows hasNextCell and the third
        // hasPrevCell, so next always lands in the middle and previous on the right.
        cell(view.findViewById(R.id.three_columns_first), true, status, hasTimeSaleVolume, onClickListener)
        cell(view.findViewById(R.id.three_columns_second), hasNextCell, nextStatus, nextHasTimeSaleVolume, nextOnClickListener)
        cell(view.findViewById(R.id.three_columns_third), hasPrevCell, prevStatus, prevHasTimeSaleVolume, prevOnClickListener)
    }

    /**
     * Applies one slot's visibility, label, background and listener, so the three slots differ
     * only in their data.
     */
    private fun cell(cell: TextView, shown: Boolean, label: String, onSale: Boolean, click: View.OnClickListener?) {
        // INVISIBLE rather than GONE, so a missing slot keeps its width and the other cells stay
        // in their columns.
        cell.visibility = if (shown) View.VISIBLE else View.INVISIBLE
        // Appends SALE in parentheses: label "Vol. 2" with onSale true reads "Vol. 2 (セール)", with
        // false just "Vol. 2".
        cell.text = if (onSale) "$label ($SALE)" else label
        // strokeDrawable wins when set; otherwise ignoreThumbnailBackgroundDrawable, and with both
        // null the cell has no background.
        cell.background = strokeDrawable ?: ignoreThumbnailBackgroundDrawable
        cell.setOnClickListener(click)
    }

    companion object {
        const val SALE = "セール"
    }
}

/** Space below a list. */
@EpoxyModelClass
abstract class FooterModel : EpoxyModel<View>() {
    /**
     * In dp; bind converts it to pixels.
     */
    @EpoxyAttribute @JvmField var bottomPadding: Int = 0
    @EpoxyAttribute @JvmField var span: Int = 1

    /**
     * Returns span whatever the total, so in a 3-span grid the default 1 takes one column; set it
     * to the grid's span count to fill the row.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int) = span

    override fun getDefaultLayout() = R.layout.item_volume_footer

    override fun bind(view: View) {
        // Converts dp to px by screen density and truncates: 16 dp at density 2.625 gives 42.0, so
        // 42 px; the other three sides are set to 0.
        view.setPadding(0, 0, 0, (bottomPadding * view.resources.displayMetrics.density).toInt())
    }
}
