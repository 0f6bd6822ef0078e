/*
 * Turns a list of Zenwa items into Epoxy list models and sends user input back to the view model.
 * Taps on either item kind go to selectIndex with the item's position, and only Renewal items also
 * react to a long press, which calls openTitle.
 */
package jp.co.obnoto.mangapark.ui.zenwa

import com.airbnb.epoxy.TypedEpoxyController

class ZenwaController(
    private val viewModel: ZenwaViewModel
) : TypedEpoxyController<List<ZenwaItem>>() {

    override fun buildModels(data: List<ZenwaItem>?) {
        // Null data adds no models, so the list stays empty.
        data ?: return
        data.forEachIndexed { index, item ->
            when (item) {
                is ZenwaItem.Top -> {
                    // The id joins a kind prefix with the position, so each row gets its own id.
                    ZenwaTopModel()
                        .id("zenwaIndexTop", index)
                        .item(item)
                        .onClick { _ ->
                            viewModel.selectIndex(item, index)
                        }
                        .addTo(this)
                }

                is ZenwaItem.Renewal -> {
                    ZenwaRenewalModel()
                        .id("zenwaIndexRenewal", index)
                        .item(item)
                        .onClick { _ ->
                            viewModel.selectIndex(item, index)
                        }
                        .onLongClick { _ ->
                            viewModel.openTitle(item.id, item.number, item.title, index)
                        }
                        .addTo(this)
                }
            }
        }
    }
}
