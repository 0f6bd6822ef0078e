/*
 * Turns a tap on one purchased chapter row into a request to open the viewer, passing the
 * chapter's genre and id to the controller's presenter.
 */
package jp.co.obnoto.mangapark.view.manga.purchased.volume_issue_list

import android.graphics.drawable.Drawable
import android.view.View
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.view.PurchasedVolumeIssueViewData

// data and imagePlaceholder are taken along but not used when handling the click.
internal class ChapterClickListener(
        private val chapter: Chapter,
        private val controller: PurchasedVolumeIssueListController,
        data: PurchasedVolumeIssueViewData,
        imagePlaceholder: Drawable) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Only the chapter is used here, and the presenter picks the viewer from its genre.
        controller.presenter.openViewer(
                titleGenre = chapter.titleGenre,
                id = chapter.id
        )
    }

}
