/*
 * A fixed row with no attributes or binding code; its whole content comes from its layout.
 */
package jp.co.obnoto.mangapark

import android.view.View
import com.airbnb.epoxy.EpoxyModel

/** The comment list's row when a title has no comments yet. */
open class MangaCommentEmptyModel : EpoxyModel<View>() {
    override fun getDefaultLayout() = R.layout.item_manga_comment_empty
}
