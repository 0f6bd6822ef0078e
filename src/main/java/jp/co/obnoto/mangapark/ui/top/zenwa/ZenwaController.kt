package jp.co.obnoto.mangapark.ui.top.zenwa

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.data.model.Zenwa
import jp.co.obnoto.mangapark.zenwaItemModel

/**
 * Builds models with a List of Zenwa
 *
 * @property viewModel receives item clicks through ZenwaItemClickListener
 */
class ZenwaController(
        internal val viewModel: ZenwaViewModel
) : TypedEpoxyController<List<Zenwa>>() {

    /**
     * A null list builds no models, so the list shows empty.
     */
    override fun buildModels(data: List<Zenwa>?) {
        data?.forEachIndexed { index, zenwa ->
            zenwaItemModel {
                // Ids come from list position, so reordering the list rebinds items under
                // different ids.
                id("zenwa", index.toLong())
                item(zenwa)
                onClick(ZenwaItemClickListener(index, zenwa, this@ZenwaController))
            }
        }
    }
}
