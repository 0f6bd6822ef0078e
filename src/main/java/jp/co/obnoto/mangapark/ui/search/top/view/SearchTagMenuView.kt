/*
 * Epoxy model that, when bound, puts a nested Epoxy controller into the holder's recycler view and
 * gives it the tag list. The controller makes one SearchTagModel row per tag, and a tap on a row
 * sends that tag's name and id to onTagClickListener.
 */
package jp.co.obnoto.mangapark.ui.search.top.view

import android.view.View
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.SearchTagModel
import jp.co.obnoto.mangapark.binding.ItemSearchTagMenuBinding
import jp.co.obnoto.mangapark.data.model.SearchTag

@EpoxyModelClass
abstract class SearchTagMenuView(
    val items: List<SearchTag>
) : EpoxyModelWithHolder<SearchTagMenuView.TagMenuHolder>() {

    /**
     * The listener is left out of hashing, so replacing the lambda does not make Epoxy treat the
     * model as changed.
     */
    @JvmField
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash, EpoxyAttribute.Option.DoNotUseInToString)
    var onTagClickListener: ((tagName: String, tagId: Int) -> Unit)? = null

    class TagMenuHolder : EpoxyHolder() {
        lateinit var binding: ItemSearchTagMenuBinding
        override fun bindView(itemView: View) {
            binding = ItemSearchTagMenuBinding.bind(itemView)
        }
    }

    override fun bind(holder: TagMenuHolder) {
        // A new controller is made on every bind, so the rows are rebuilt from items each time.
        val controller = RadioIndexController()
        holder.binding.recyclerView.setController(controller)
        controller.setData(items)
    }

    inner class RadioIndexController : TypedEpoxyController<List<SearchTag>>() {

        override fun buildModels(items: List<SearchTag>?) {
            // Row ids come from list position, so a tag keeps its id only while its index stays
            // the same; a null list builds no rows.
            items?.forEachIndexed { index, tag ->
                SearchTagModel()
                    .id("searchTopTag", index.toLong())
                    .title(tag.title)
                    .subtitle(tag.subtitle)
                    .onClickListener(View.OnClickListener {
                        onTagClickListener?.invoke(tag.tag.name, tag.tag.id)
                    })
                    .addTo(this)
            }
        }
    }
}
