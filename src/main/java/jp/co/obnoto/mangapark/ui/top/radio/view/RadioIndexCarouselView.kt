/*
 * Shows a horizontal list of RadioIndex items inside one Epoxy row. bind fills the row's title and
 * icon from the constructor values, then attaches a nested controller to the inner list and gives
 * it the item list. That controller builds one radioIndex model per entry and sends each tap to
 * onItemClick, so taps reach the caller only after clickListener has set it.
 */
package jp.co.obnoto.mangapark.ui.top.radio.view

import android.view.View
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.ItemListRadioBinding
import jp.co.obnoto.mangapark.data.model.RadioIndex
import jp.co.obnoto.mangapark.radioIndex

/**
 * ラジオのカルーセル
 */
@EpoxyModelClass(layout = R.layout.item_list_radio)
abstract class RadioIndexCarouselView(
    val titleResId: Int,
    val iconResId: Int,
    val items: List<RadioIndex>
) : EpoxyModelWithHolder<RadioIndexCarouselView.RadioIndexHolder>() {

    inner class RadioIndexController : TypedEpoxyController<List<RadioIndex>>() {
        override fun buildModels(data: List<RadioIndex>?) {
            data?.forEachIndexed { index, model ->
                radioIndex {
                    // Ids come from the position, so entries at the same index are treated as the
                    // same item across rebuilds even when their content differs.
                    id("radioIndex", index.toLong())
                    radioIndex(model)
                    clickListener {
                        onItemClick?.invoke(model)
                    }
                }
            }
        }
    }

    /**
     * DoNotHash leaves the lambda out of the model's equality, so replacing only the listener does
     * not count as a model change.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    var onItemClick: ((model: RadioIndex) -> Unit)? = null

    fun clickListener(listener: (model: RadioIndex) -> Unit) = apply { onItemClick = listener }

    override fun bind(holder: RadioIndexHolder) {
        holder.binding.apply {
            this.titleResId = this@RadioIndexCarouselView.titleResId
            this.iconResId = this@RadioIndexCarouselView.iconResId
        }

        // A new controller is made on every bind, so the inner list is rebuilt from items each
        // time the row is bound.
        val controller = RadioIndexController()
        holder.binding.list.apply {
            setController(controller)
            setItemSpacingDp(8)
        }
        controller.setData(items)
    }

    class RadioIndexHolder : EpoxyHolder() {
        lateinit var binding: ItemListRadioBinding
        override fun bindView(itemView: View) {
            binding = ItemListRadioBinding.bind(itemView)
        }
    }
}
