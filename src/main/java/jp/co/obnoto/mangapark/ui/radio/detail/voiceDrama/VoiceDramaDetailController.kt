/*
 * Builds the voice drama detail list from a RadioDramaResponse: one description row, then one row
 * per chapter, each given the drama's status. Tapping a chapter calls the view model's
 * openChapter, which decides whether the chapter needs unlocking.
 */
package jp.co.obnoto.mangapark.ui.radio.detail.voiceDrama

import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.VoiceDramaDescriptionModel_
import jp.co.obnoto.mangapark.data.model.response.radio.RadioDramaResponse
import jp.co.obnoto.mangapark.ui.radio.detail.voiceDrama.epoxy.VoiceDramaDetailModel

class VoiceDramaDetailController(
    private val viewModel: VoiceDramaDetailViewModel
) : TypedEpoxyController<RadioDramaResponse>() {
    override fun buildModels(data: RadioDramaResponse?) {
        // A null response builds no models, so the list is left empty.
        data?.let { dramaResponse ->
            VoiceDramaDescriptionModel_()
                .id("voice drama description")
                .drama(dramaResponse.drama)
                .status(dramaResponse.drama.status)
                .addTo(this)

            // Row ids come from list position, so the third chapter gets "voice drama detail 2".
            dramaResponse.drama.chapters.forEachIndexed { index, chapter ->
                VoiceDramaDetailModel(
                    chapter,
                    status = dramaResponse.drama.status
                )
                    .id("voice drama detail $index")
                    .onChapterClick {
                        viewModel.openChapter(chapter)
                    }.addTo(this)
            }
        }
    }
}
