/*
 * Holds a title's purchased chapters, converted with Chapter.fromProtoChapter, together with the
 * screen width in pixels. The extension functions below turn that width into a thumbnail size in
 * dp for a three-column grid.
 */
package jp.co.obnoto.mangapark.data.model.view

import android.content.res.Resources
import jp.co.obnoto.mangapark.data.model.Chapter
import network.api.model.PurchasedChapterList

/** A title's purchased volumes and issues, for a screen [screenWidth] pixels wide. */
data class PurchasedVolumeIssueViewData(
    val titleId: Int,
    val titleName: String,
    val chapters: List<Chapter>,
    val screenWidth: Int
) {
    companion object {
        fun create(response: PurchasedChapterList, screenWidth: Int) = PurchasedVolumeIssueViewData(
            response.titleId, response.titleName, response.chaptersList.map(Chapter::fromProtoChapter), screenWidth
        )
    }
}

/**
 * Columns of the grid. On a 1080 px screen at density 3, thumbnailWidth gives 1080 / 3 / 3 = 120
 * dp and thumbnailHeight gives 120 * 3 / 2 = 180 dp; both results are truncated to whole dp.
 */
private const val COLUMNS = 3

/** The thumbnail's width in dp: a third of the screen. */
fun PurchasedVolumeIssueViewData.thumbnailWidth(): Int =
    (screenWidth / Resources.getSystem().displayMetrics.density / COLUMNS).toInt()

/** The thumbnail's height in dp (a cover's 2:3). */
fun PurchasedVolumeIssueViewData.thumbnailHeight(): Int = thumbnailWidth() * 3 / 2
