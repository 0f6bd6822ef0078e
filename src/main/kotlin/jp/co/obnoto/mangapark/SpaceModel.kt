/*
 * Reserves blank space in a list. The setters store dp values, and binding converts them to pixels
 * with the display density. The grid span is fixed as soon as spanSize is called. Several setters
 * are aliases that write the same field.
 */
package jp.co.obnoto.mangapark

import android.view.View
import android.view.ViewGroup
import com.airbnb.epoxy.EpoxyModel

/**
 * Blank space in a list: [height] and [width] in dp
 * (0 width fills the row), [paddingBottom] in dp below it, [spanSize] columns in a grid (0: the whole row).
 */
open class SpaceModel : EpoxyModel<View>() {
    private var heightDp = 0
    private var widthDp = 0
    private var bottomDp = 0

    override fun id(vararg ids: Number?): SpaceModel = apply { super.id(*ids) }
    fun height(dp: Int) = apply { heightDp = dp }
    fun dp(dp: Int) = height(dp)
    fun widthDp(dp: Int) = apply { widthDp = dp }
    fun width(dp: Int) = widthDp(dp)
    fun paddingBottom(dp: Int) = apply { bottomDp = dp }
    fun spaceWidth(dp: Int) = widthDp(dp)
    fun spaceHeight(dp: Int) = height(dp)
    /**
     * The override is installed at call time and receives the grid's total span count: in a
     * 3-column grid, spanSize(0) takes 3 columns and spanSize(2) takes 2.
     */
    fun spanSize(span: Int) = apply { spanSizeOverride { total, _, _ -> if (span == 0) total else span } }

    override fun getDefaultLayout() = R.layout.item_volume_footer

    override fun bind(view: View) {
        val density = view.resources.displayMetrics.density
        view.layoutParams = view.layoutParams.apply {
            // A width of 0 dp means MATCH_PARENT, never a zero-width view.
            width = if (widthDp == 0) ViewGroup.LayoutParams.MATCH_PARENT else (widthDp * density).toInt()
            // Bottom padding is added to the height rather than set as view padding: height 8 and
            // paddingBottom 4 at density 2.625 give 31.5, truncated to 31 px.
            height = ((heightDp + bottomDp) * density).toInt()
        }
    }
}
