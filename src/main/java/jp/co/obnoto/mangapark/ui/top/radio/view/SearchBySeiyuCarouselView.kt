/*
 * Shows a horizontal strip of initial-character buttons for searching by voice actor, built from
 * the InitialChar enum rather than from data passed in. bind sets the item spacing and installs a
 * new InitialCharController, building its models straight away. Each button's tap forwards its
 * InitialChar to onInitialCharClick, which the caller sets through initialClickListener.
 */
package jp.co.obnoto.mangapark.ui.top.radio.view

import android.view.View
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.binding.ItemListSeiyuSearchBinding
import jp.co.obnoto.mangapark.data.model.InitialChar
import jp.co.obnoto.mangapark.seiyuSearch

/**
 * ラジオ（声優から探す）カルーセル
 */
@EpoxyModelClass(layout = R.layout.item_list_seiyu_search)
abstract class SearchBySeiyuCarouselView : EpoxyModelWithHolder<SearchBySeiyuCarouselView.SeiyuSearchHolder>() {

    inner class InitialCharController : EpoxyController() {
        override fun buildModels() {
            // UNRECOGNIZED is dropped so only real initials become buttons. Indices are counted
            // after filtering, so ids run 0, 1, 2… over the remaining values in declaration order.
            InitialChar.values()
                .filter { it != InitialChar.UNRECOGNIZED }
                .forEachIndexed { index, model ->
                    seiyuSearch {
                        id("seiyuSearch", index.toLong())
                        initial(model.id)
                        clickListener {
                            onInitialCharClick?.invoke(model)
                        }
                    }
                }
        }
    }

    /**
     * Kept out of hashing, so swapping the listener alone does not mark the model as changed.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    var onInitialCharClick: ((model: InitialChar) -> Unit)? = null

    fun initialClickListener(listener: (model: InitialChar) -> Unit) = apply { onInitialCharClick = listener }

    override fun bind(holder: SeiyuSearchHolder) {
        holder.binding.list.apply {
            setItemSpacingDp(8)
            // A fresh controller per bind means the buttons are rebuilt every time this row is
            // bound.
            setControllerAndBuildModels(InitialCharController())
        }
    }

    class SeiyuSearchHolder : EpoxyHolder() {
        lateinit var binding: ItemListSeiyuSearchBinding
        override fun bindView(itemView: View) {
            binding = ItemListSeiyuSearchBinding.bind(itemView)
        }
    }
}
