/*
 * Defines Epoxy cells for series titles. A cell shows the title's thumbnail URL and name. The
 * click setter wraps the given listener so a tap reports the title's genre and id. The wide model
 * only narrows the id setter's return type and otherwise behaves like the normal one.
 */
package jp.co.obnoto.mangapark.view.manga.series.model

import android.view.View
import jp.co.obnoto.mangapark.TitleCellModel
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex

/** A series title's cell; a tap hands on its genre and id. */
open class NormalThumbnailModel(private val titleIndex: TitleIndex) : TitleCellModel() {
    /**
     * Narrows the return type so chained setters keep this class.
     */
    override fun id(key: CharSequence?): NormalThumbnailModel = apply { super.id(key) }
    /**
     * Replaces any earlier click listener; the genre and id are read from titleIndex when the tap
     * happens.
     */
    fun onTitleClick(listener: (TitleGenre, Int) -> Unit) = apply {
        clickListener = View.OnClickListener { listener(titleIndex.genre, titleIndex.id) }
    }

    override fun imageUrl() = titleIndex.thumbnailUrl
    override fun caption(view: View) = titleIndex.name
}

/** A title with a double thumbnail: two columns wide. */
class WideThumbnailModel(titleIndex: TitleIndex) : NormalThumbnailModel(titleIndex) {
    override fun id(key: CharSequence?): WideThumbnailModel = apply { super.id(key) }
}
