/*
 * A divider row with no attributes; its look comes wholly from its layout, and bind sets nothing.
 */
package jp.co.obnoto.mangapark

import android.view.View
import com.airbnb.epoxy.EpoxyModel

/** A thin line between list rows. */
open class DividerModel : EpoxyModel<View>() {
    override fun getDefaultLayout() = R.layout.item_divider
}
