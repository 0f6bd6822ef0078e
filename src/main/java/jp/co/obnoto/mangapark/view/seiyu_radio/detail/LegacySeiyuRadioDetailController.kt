/*
 * Builds the Epoxy list for the detail screen from the view data the activity sets: a description
 * row first, then one row per chapter. The row type depends on whether the data is radio or
 * voice-drama data. Chapter taps on either row type go to the presenter's onChapterClicked.
 */
package jp.co.obnoto.mangapark.view.seiyu_radio.detail

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.data.model.SeiyuRadioDetailViewData
import jp.co.obnoto.mangapark.view.seiyu_radio.detail.item.DescriptionModel
import jp.co.obnoto.mangapark.view.seiyu_radio.detail.item.RadioDetailModel
import jp.co.obnoto.mangapark.view.seiyu_radio.detail.item.VoiceDoramaDetailModel

class LegacySeiyuRadioDetailController(
        private val presenter: SeiyuRadioDetailPresenter) : TypedEpoxyController<SeiyuRadioDetailViewData>() {

    override fun buildModels(data: SeiyuRadioDetailViewData?) {
        // Null data builds an empty list. Data of neither subtype gets only the description row.
        data?.let {
            DescriptionModel(data).apply {
                id("itemRadioDescriptionView")
            }.addTo(this)

            // The index suffix keeps each row id unique, and the prefix differs by model type.
            // Because ids follow position, reordering chapters changes which id each chapter gets.
            data.detail.chapters.forEachIndexed { index, chapter ->
                if (data is SeiyuRadioDetailViewData.RadioViewData) {
                    RadioDetailModel(data.detail, chapter).apply {
                        id("seiyuRadioDetail$index")
                        onChapterClick { clickedChapter -> presenter.onChapterClicked(clickedChapter) }
                    }.addTo(this)
                } else if (data is SeiyuRadioDetailViewData.VoiceDoramaViewData) {
                    VoiceDoramaDetailModel(data.detail, chapter).apply {
                        id("itemSeiyuVoiceDoramaDetailView$index")
                        onChapterClick { clickedChapter -> presenter.onChapterClicked(clickedChapter) }
                    }.addTo(this)
                }
            }
        }
    }
}
