/*
 * Turns a list of debug items into Epoxy models, placing a footer model after each item.
 */
package jp.co.obnoto.mangapark.ui.debug

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.DebugItemModel_
import jp.co.obnoto.mangapark.FooterModel_

class DebugController(
    private val viewModel: DebugViewModel
) : TypedEpoxyController<List<DebugItem>>() {
    override fun buildModels(data: List<DebugItem>?) {
        if (data == null) {
            return
        }

        data.forEachIndexed { index, item ->
            DebugItemModel_()
                .id("debug_$index")
                .item(item)
                .viewModel(viewModel)
                .addTo(this)

            // The footer id comes from the running model count, so it stays unique: item 0's
            // footer gets id 1 and item 1's footer gets id 3.
            FooterModel_()
                .id(modelCountBuiltSoFar)
                .spanSize(1)
                .addTo(this)
        }
    }

}
