/*
 * Builds the radio search result list, where each RadioIndex becomes a row keyed by its id,
 * followed by a divider, and null data builds nothing.
 */
package jp.co.obnoto.mangapark.ui.radio.search.result

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.DividerModel_
import jp.co.obnoto.mangapark.RadioSearchItemModel_
import jp.co.obnoto.mangapark.data.model.RadioIndex

class RadioSearchResultController(internal val viewModel: RadioSearchResultViewModel) :
    TypedEpoxyController<List<RadioIndex>>() {

    override fun buildModels(data: List<RadioIndex>?) {
        val list = data ?: return

        list.forEach { item ->
            RadioSearchItemModel_()
                .id("radio_index", item.id.toLong())
                .data(item)
                .onClickListener(RadioSearchResultClickListener(item, this))
                .addTo(this)

            // Each divider's id is the count of models added so far, so every divider's id
            // differs, e.g. 1, 3 and 5 for three items.
            DividerModel_()
                .id(modelCountBuiltSoFar)
                .addTo(this)
        }
    }
}
