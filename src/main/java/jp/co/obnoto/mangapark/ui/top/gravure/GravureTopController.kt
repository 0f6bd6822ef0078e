/*
 * Turns a list of gravure items into Epoxy models. The first item becomes a main-movie model and
 * every later item a regular item model. A spacer of height 72 ends the list. Every click passes
 * the item's title id to the view model's openTitle.
 */
package jp.co.obnoto.mangapark.ui.top.gravure

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.GravureItemModel
import jp.co.obnoto.mangapark.GravureMainMovieModel
import jp.co.obnoto.mangapark.SpaceModel
import jp.co.obnoto.mangapark.data.model.GravureItem

class GravureTopController(
    private val viewModel: GravureTopViewModel
) : TypedEpoxyController<List<GravureItem>>() {
    override fun buildModels(data: List<GravureItem>?) {
        // A null list builds no models at all, not even the trailing spacer.
        if (data == null) return

        // The first item is shown as the main movie, the rest as regular items
        data.forEachIndexed { i, titleIndex ->
            if (i == 0) {
                GravureMainMovieModel()
                    .id("gravureTopMainMovie", titleIndex.titleIndex.id.toLong())
                    .item(titleIndex)
                    .onClick {
                        viewModel.openTitle(titleIndex.titleIndex.id)
                    }
                    .addTo(this)
            } else {
                GravureItemModel()
                    .id("gravureTop", titleIndex.titleIndex.id.toLong())
                    .item(titleIndex)
                    .onClick {
                        viewModel.openTitle(titleIndex.titleIndex.id)
                    }
                    .addTo(this)
            }
        }

        // Each item above adds exactly one model, so this id equals the list size. For example,
        // with three items the id is 3.
        SpaceModel()
            .id(modelCountBuiltSoFar)
            .paddingBottom(0)
            .height(72)
            .addTo(this)
    }
}
