/*
 * A fixed row with no attributes or binding code; all of its content lives in its layout.
 */
package jp.co.obnoto.mangapark

import android.view.View
import com.airbnb.epoxy.EpoxyModel

/** The row a list shows in place of items when it has none. */
open class EmptyStateModel : EpoxyModel<View>() {
    override fun getDefaultLayout() = R.layout.item_empty_state
}
