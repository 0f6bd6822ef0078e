package jp.co.obnoto.mangapark

import android.view.View
import com.airbnb.epoxy.EpoxyModel

/** A thin line between list rows (clusters §12: the one divider model). */
open class DividerModel : EpoxyModel<View>() {
    override fun getDefaultLayout() = R.layout.item_divider
}
