/*
 * Lists a radio's details: a description row for state.radio and its voiceDrama, then one
 * VoiceDramaDetailModel per chapter, whose tap passes that chapter to RadioDetailViewModel.
 */
package jp.co.obnoto.mangapark.ui.radio.detail

import androidx.compose.runtime.internal.StabilityInferred
import com.airbnb.epoxy.TypedEpoxyController
import ne.RadioDetailState
import ng.VoiceDramaDetailModel

@StabilityInferred(parameters = 0)
class RadioDetailController(
    private val viewModel: RadioDetailViewModel,
) : TypedEpoxyController<RadioDetailState>() {
    override fun buildModels(state: RadioDetailState?) {
        if (state == null) return
        RadioDescriptionModel()
            .id("radio description")
            .setRadio(state.radio)
            .setVoiceDrama(state.radio.voiceDrama)
            .addTo(this)
        // Row ids come from list position, so a reordered chapter is diffed as new content in the
        // same row rather than as a moved row.
        state.radio.chapters.forEachIndexed { index, chapter ->
            VoiceDramaDetailModel(chapter, state.radio.voiceDrama)
                .id("voice drama detail $index")
                .onItemClick { viewModel.onVoiceDramaClick(chapter) }
                .addTo(this)
        }
    }
}
