/*
 * A row model for the ranking page that fills the shared title-detail row. It shows a rank label
 * on a coloured badge, the title's name and author, and a row background colour. The builder
 * setters store values that bind reads, and a tap on the row goes to the stored listener.
 */
package models

import android.view.View
import android.widget.TextView
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.TitleIndex
import titledetail.TitleDetailRowModel

/** A ranked title: rank, name and author; a tap opens it. */
class RankingPageItemModel : TitleDetailRowModel() {
    /**
     * titleIndex must be set before content or bind is read; otherwise an
     * UninitializedPropertyAccessException is thrown.
     */
    private lateinit var titleIndex: TitleIndex
    private var rankText = ""
    /**
     * rankIcon and rankBackground are colour resource ids passed to getColor. They start at 0,
     * which getColor rejects, so both must be set before bind.
     */
    private var rankIcon = 0
    private var rankBackground = 0
    private var click: ((View) -> Unit)? = null

    /**
     * These values decide whether the row is redrawn; the click listener is not among them.
     */
    override val content: Any get() = listOf(titleIndex, rankText, rankIcon, rankBackground)

    fun titleIndex(value: TitleIndex) = apply { titleIndex = value }
    fun rankText(value: String) = apply { rankText = value }
    fun rankIcon(value: Int) = apply { rankIcon = value }
    fun rankBackground(value: Int) = apply { rankBackground = value }
    fun onClick(listener: (View) -> Unit) = apply { click = listener }

    override fun bind(view: View) {
        val context = view.context
        view.setBackgroundColor(context.getColor(rankBackground))
        view.text(R.id.row_state, rankText).setBackgroundColor(context.getColor(rankIcon))
        view.text(R.id.row_title, titleIndex.name)
        view.text(R.id.row_sub, titleIndex.author)
        // Both action buttons get null text and a null listener, because this row has no actions.
        view.button(R.id.row_action1, null, null)
        view.button(R.id.row_action2, null, null)
        view.setOnClickListener { click?.invoke(it) }
    }

    override fun unbind(view: View) {
        super.unbind(view)
        // Clears the badge colour set in bind so that a reused view does not keep it.
        view.findViewById<TextView>(R.id.row_state).background = null
    }
}
