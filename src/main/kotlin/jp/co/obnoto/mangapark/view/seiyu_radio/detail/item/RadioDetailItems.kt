/*
 * Epoxy models for the radio and voice-drama detail list: one head row built from the view data,
 * then one row per episode. EpisodeModel fills an episode row and reports a tap to the listener
 * set through onChapterClick. Its two subclasses differ only in the label shown for a free
 * episode.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.detail.item

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.DramaDetail
import jp.co.obnoto.mangapark.data.model.SeiyuRadioDetailViewData

/** The radio / voice-drama detail's head row: title, voice actor and description. */
class DescriptionModel(private val data: SeiyuRadioDetailViewData) : EpoxyModel<View>() {
    override fun getDefaultLayout() = R.layout.item_radio_description

    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.radio_title).text = data.detail.title
        view.findViewById<TextView>(R.id.radio_actor).text = data.detail.actorName
        view.findViewById<TextView>(R.id.radio_description).text = data.detail.description
    }
}

/** One episode row: name, date and either its price or that it can be played. */
abstract class EpisodeModel(private val detail: DramaDetail, private val chapter: Chapter) : EpoxyModel<View>() {
    /**
     * Null until onChapterClick is called; until then a tap does nothing.
     */
    private var onChapterClick: ((Chapter) -> Unit)? = null

    fun onChapterClick(listener: (Chapter) -> Unit) {
        onChapterClick = listener
    }

    override fun getDefaultLayout() = R.layout.item_radio_chapter

    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.radio_chapter_name).text = chapter.fullName
        view.findViewById<TextView>(R.id.radio_chapter_date).text = chapter.formattedDate
        // A FREE episode shows the subclass's play label instead of a price, and every other
        // consume type shows coinLabel.
        view.findViewById<TextView>(R.id.radio_chapter_price).text =
            if (chapter.chapterConsumeType == Chapter.ChapterConsumeType.FREE) view.context.getString(playLabel) else chapter.coinLabel
        view.setOnClickListener { onChapterClick?.invoke(chapter) }
    }

    override fun unbind(view: View) {
        // Cleared so that a recycled row does not report this model's chapter.
        view.setOnClickListener(null)
    }

    /**
     * The string resource shown in place of the price on free episodes.
     */
    protected abstract val playLabel: Int
}

class RadioDetailModel(detail: DramaDetail, chapter: Chapter) : EpisodeModel(detail, chapter) {
    override val playLabel = R.string.radio_listen
}

class VoiceDoramaDetailModel(detail: DramaDetail, chapter: Chapter) : EpisodeModel(detail, chapter) {
    override val playLabel = R.string.radio_listen_drama
}
