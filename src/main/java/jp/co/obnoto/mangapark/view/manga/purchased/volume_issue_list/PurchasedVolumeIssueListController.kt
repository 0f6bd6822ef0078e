/*
 * Epoxy controller that turns one PurchasedVolumeIssueViewData into a row per chapter and wires
 * each row's click to a ChapterClickListener that calls the presenter. It keeps the RecyclerView
 * it is attached to because building rows needs that view's context.
 */
package jp.co.obnoto.mangapark.view.manga.purchased.volume_issue_list

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.PurchasedVolumeIssueViewHolderBindingModel_
import jp.co.obnoto.mangapark.common.ext.dpToPx
import jp.co.obnoto.mangapark.data.model.view.PurchasedVolumeIssueViewData
import jp.co.obnoto.mangapark.data.model.view.thumbnailHeight
import jp.co.obnoto.mangapark.data.model.view.thumbnailWidth
import jp.co.obnoto.mangapark.util.DeviceUtils

class PurchasedVolumeIssueListController(internal val presenter: VolumeIssueListPresenter): TypedEpoxyController<PurchasedVolumeIssueViewData>() {

    var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun buildModels(data: PurchasedVolumeIssueViewData?) {
        if (data == null) return

        // Until the controller is attached there is no context, so no rows are built for this
        // data.
        val context: Context = recyclerView?.context ?: return
        // One placeholder, sized from the data's thumbnail dimensions converted from dp to pixels,
        // is shared by every row of this build.
        val imagePlaceholder: Drawable = DeviceUtils.createPlaceholderDrawable(
                context,
                data.thumbnailWidth().dpToPx(),
                data.thumbnailHeight().dpToPx())

        data.chapters.forEach {
            PurchasedVolumeIssueViewHolderBindingModel_().apply {
                // Epoxy matches rows across builds by this id, so it is keyed on the chapter id.
                id("purchasedChapter: ${it.id}")
                chapter(it)
                viewData(data)
                onChapterClick(ChapterClickListener(it, this@PurchasedVolumeIssueListController, data, imagePlaceholder))
                imagePlaceholder(imagePlaceholder)
            }.addTo(this)
        }
    }
}
