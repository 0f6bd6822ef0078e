/*
 * Turns a RadioDetailResponse into Epoxy rows: one description row for the radio, then one row per
 * chapter in list order. Every chapter row gets the same radio status. A null response builds no
 * rows, and chapter taps are passed to the view model's playChapter.
 */
package jp.co.obnoto.mangapark.ui.radio.detail.radio

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.RadioDescriptionModel_
import jp.co.obnoto.mangapark.data.model.response.radio.RadioDetailResponse
import jp.co.obnoto.mangapark.ui.radio.detail.radio.item.RadioChapterModel

class RadioDetailController(
    private val viewModel: RadioDetailViewModel
) : TypedEpoxyController<RadioDetailResponse>() {
    override fun buildModels(response: RadioDetailResponse?) {
        if (response != null) {
            RadioDescriptionModel_()
                .id("radio description")
                .radio(response.radio)
                .status(response.radio.status)
                .addTo(this)

            response.radio
                .chapters
                .forEachIndexed { index, item ->
                    val status = response
                            .radio
                            .status

                    // Row ids come from the chapter's position, so a row keeps its id only while
                    // the chapter order is unchanged.
                    RadioChapterModel(
                            chapter = item,
                            status = status
                    )
                        .id("voice drama detail $index")
                        .clickListener {
                            viewModel.playChapter(item)
                        }
                        .addTo(this)
                }
        }
    }
}
