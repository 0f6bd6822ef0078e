/*
 * An Epoxy row for one title. The generated subclass holds the two attributes, and bind passes
 * them to bindStoreTitle on the item_search_title layout.
 */
package jp.co.obnoto.mangapark.ui.store.list.author

import android.view.View
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelClass
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.bindStoreTitle
import jp.co.obnoto.mangapark.data.model.TitleIndex

/** A title row of the same-author list. */
@EpoxyModelClass
abstract class AuthorTitleItemModel : EpoxyModel<View>() {
    @EpoxyAttribute lateinit var titleIndex: TitleIndex
    /**
     * DoNotHash keeps the listener out of the model's equality, so a new lambda on each build does
     * not count as a changed row.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash) @JvmField var onClick: View.OnClickListener? = null

    override fun getDefaultLayout() = R.layout.item_search_title

    override fun bind(view: View) = view.bindStoreTitle(titleIndex, onClick)
}
