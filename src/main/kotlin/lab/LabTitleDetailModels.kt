/*
 * Three TitleDetailRowModel rows for a lab title's detail list: a header, a description and one
 * row per chapter. Each row fills the same slots (title, sub, state, action buttons) through the
 * view extensions and passes null for slots it does not use. Each exposes as content the inputs
 * its bind reads. Click handlers are set by chaining the onClick methods before the row is bound.
 */
package lab

import android.view.View
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import labtitle.LabTitle
import titledetail.TitleDetailColors
import titledetail.TitleDetailRowModel

/** The lab title's name and author with its three buttons: bookmark, the author's titles, share. */
class LabTitleDetailHeaderModel(private val title: LabTitle) : TitleDetailRowModel() {
    override val content: Any get() = title
    private var firstClick: (() -> Unit)? = null
    private var secondClick: (() -> Unit)? = null
    private var thirdClick: (() -> Unit)? = null

    /**
     * Each setter returns the model through apply, so calls chain. bind reads the stored listener,
     * so a listener set after binding only takes effect on the next bind.
     */
    fun onFirstClick(listener: () -> Unit) = apply { firstClick = listener }
    fun onSecondClick(listener: () -> Unit) = apply { secondClick = listener }
    fun onThirdClick(listener: () -> Unit) = apply { thirdClick = listener }

    override fun bind(view: View) {
        val context = view.context
        view.keepDefaultColors()
        view.setBackgroundColor(title.colors.background)
        view.text(R.id.row_title, title.name, title.colors.text)
        view.text(R.id.row_sub, title.author, title.colors.text)
        view.text(R.id.row_state, null)
        // The first button's label is the bookmarked or the bookmark string, picked by
        // isBookmarked.
        view.button(R.id.row_action1, context.getString(if (title.isBookmarked) R.string.title_detail_bookmarked else R.string.title_detail_bookmark), firstClick)
        view.button(R.id.row_action2, context.getString(R.string.lab_title_author), secondClick)
        view.button(R.id.row_action3, context.getString(R.string.lab_title_share), thirdClick)
    }
}

class LabTitleDetailDescriptionModel(private val voiceDramaInfo: LabTitle, private val description: String) : TitleDetailRowModel() {
    /**
     * A Pair compares both of its parts, the colors and the description.
     */
    override val content: Any get() = voiceDramaInfo.colors to description

    override fun bind(view: View) {
        view.text(R.id.row_title, null)
        view.text(R.id.row_sub, description)
        view.text(R.id.row_state, null)
        view.button(R.id.row_action1, null, null)
        view.button(R.id.row_action2, null, null)
    }
}

/** A lab chapter: its name, free or bought, and the mark of the newest and the one being read. */
class LabTitleDetailChapterModel(
    private val chapter: Chapter,
    private val voiceDramaInfo: TitleDetailColors,
    private val lastChapterId: Int,
    private val currentChapterId: Int
) : TitleDetailRowModel() {
    override val content: Any get() = listOf(chapter, voiceDramaInfo, lastChapterId, currentChapterId)
    private var click: (() -> Unit)? = null

    fun onClick(listener: () -> Unit) = apply { click = listener }

    override fun bind(view: View) {
        val context = view.context
        view.text(R.id.row_title, chapter.name)
        // Joins the sub-name, a latest mark when this chapter is lastChapterId and a last-read
        // mark when it is currentChapterId, leaving out absent parts and separating the rest with
        // two spaces. Example: chapter 12 with sub-name "Part 2", lastChapterId 12 and
        // currentChapterId 9 shows "Part 2", two spaces, then the latest mark.
        view.text(R.id.row_sub, listOfNotNull(
            chapter.subName,
            context.getString(R.string.lab_title_latest).takeIf { chapter.id == lastChapterId },
            context.getString(R.string.title_detail_last_read).takeIf { chapter.id == currentChapterId }
        ).joinToString("  "))
        // FREE and YOMIKAESHI share the free label and PURCHASED gets the purchased label; any
        // other state passes null. The text uses the colors' accent.
        view.text(R.id.row_state, when (chapter.accessState) {
            Chapter.AccessState.FREE, Chapter.AccessState.YOMIKAESHI -> context.getString(R.string.title_detail_free)
            Chapter.AccessState.PURCHASED -> context.getString(R.string.title_detail_purchased)
            else -> null
        }, voiceDramaInfo.accent)
        view.button(R.id.row_action1, null, null)
        view.button(R.id.row_action2, null, null)
        // The whole row is the tap target; with no listener set, a tap does nothing.
        view.setOnClickListener { click?.invoke() }
    }
}
