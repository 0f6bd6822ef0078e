/*
 * One cell of the free-comics row, built with chained setters. The setters only store strings, and
 * TitleCellModel reads them back through imageUrl and caption when the cell is drawn.
 */
package jp.co.obnoto.mangapark.ui.top.store.view

import android.view.View
import jp.co.obnoto.mangapark.TitleCellModel

/** One comic of the store tab's free-comics row: its cover, title and what is free (label). */
class FreeComicsItemModel : TitleCellModel() {
    /**
     * Every field starts as "", so a part that is never set simply drops out of the caption.
     */
    private var thumbnailUrl = ""
    private var title = ""
    private var subtitle = ""
    private var label = ""

    override fun id(key: CharSequence?): FreeComicsItemModel = apply { super.id(key) }
    fun thumbnailUrl(url: String) = apply { thumbnailUrl = url }
    fun title(title: String) = apply { this.title = title }
    fun subtitle(subtitle: String) = apply { this.subtitle = subtitle }
    fun label(label: String) = apply { this.label = label }
    fun onClick(listener: View.OnClickListener?) = apply { clickListener = listener }

    override fun imageUrl() = thumbnailUrl
    /**
     * The parts go in the order title, label, subtitle, and blank ones are skipped, so title "A",
     * label "" and subtitle "B" give "A\nB" with no empty line.
     */
    override fun caption(view: View) = listOf(title, label, subtitle).filter { it.isNotBlank() }.joinToString("\n")
}
