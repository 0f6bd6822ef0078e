/*
 * Groupie rows for the lab title list. SpacerItem sets its height at bind time. TitleItem fills
 * its texts and cover from a Title and reports taps to the presenter. RankingItem changes only the
 * label.
 */
package jp.co.obnoto.mangapark.view.lab.title_list

import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import jp.co.obnoto.mangapark.R
import proto.api.lab.Title

/** The blank strip above the list, [spacerStrokeSize] dp high. */
class SpacerItem(private val spacerStrokeSize: Int) : Item<GroupieViewHolder>() {
    override fun getLayout() = R.layout.item_lab_spacer

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // Converts dp to px; for example, 8 dp at density 3.0 gives 24 px, and toInt drops any
        // fraction. Only the height of the existing layoutParams is changed.
        viewHolder.root.layoutParams.height = (spacerStrokeSize * viewHolder.root.resources.displayMetrics.density).toInt()
    }
}

/** A lab title row; a tap opens the title. */
open class TitleItem(
    private val listType: LabTitleListActivity.ListType,
    private val title: Title,
    private val presenter: LabTitlePresenter,
    private val placeholder: Drawable
) : Item<GroupieViewHolder>() {
    override fun getLayout() = R.layout.item_lab_title

    /** The text beside the cover's top: the rank in the ranking, the category elsewhere. */
    protected open fun label() = if (listType == LabTitleListActivity.ListType.CATEGORY) "" else title.category

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val root = viewHolder.root
        // In a CATEGORY list label() is empty, so this view shows no text.
        root.findViewById<TextView>(R.id.lab_title_label).text = label()
        root.findViewById<TextView>(R.id.lab_title_name).text = title.name
        root.findViewById<TextView>(R.id.lab_title_author).text = title.authorName
        root.findViewById<TextView>(R.id.lab_title_description).text = title.description
        val thumbnail = root.findViewById<ImageView>(R.id.lab_title_thumbnail)
        // Glide is bound to the view, and the placeholder stays until the cover loads.
        Glide.with(thumbnail).load(title.thumbnailUrl).placeholder(placeholder).into(thumbnail)
        // Replaced on each bind, so a recycled row opens the title it currently shows.
        root.setOnClickListener { presenter.onClickTitle(title.id) }
    }
}

/** A ranking row: the title with its rank ([index] counts from 0). */
class RankingItem(private val index: Int, title: Title, presenter: LabTitlePresenter, placeholder: Drawable) :
    TitleItem(LabTitleListActivity.ListType.RANKING, title, presenter, placeholder) {
    /**
     * Index 0 gives "1位" and index 9 gives "10位".
     */
    override fun label() = "${index + 1}位"
}
