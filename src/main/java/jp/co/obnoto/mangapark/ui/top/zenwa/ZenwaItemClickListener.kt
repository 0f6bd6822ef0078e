/*
 * Forwards a click on a zenwa list item to the controller's view model, passing the item's Zenwa
 * to onZenwaSelected.
 */
package jp.co.obnoto.mangapark.ui.top.zenwa

import android.view.View
import jp.co.obnoto.mangapark.data.model.Zenwa

// For ZenwaItemModel
internal class ZenwaItemClickListener(
        position: Int,
        private val item: Zenwa,
        private val controller: ZenwaController
) : View.OnClickListener {
    override fun onClick(v: View?) {
        controller.viewModel.onZenwaSelected(item)
    }
}
