/*
 * Builds the voice drama detail screen from a VoiceDramaDetailState in a fixed order: description,
 * banners, list header, then one model per chapter. Banner events and chapter clicks are passed to
 * the view model.
 */
package jp.co.obnoto.mangapark.ui.voice_drama.detail

import com.airbnb.epoxy.TypedEpoxyController
import ih.VoiceDramaBannerModel
import ih.VoiceDramaEpisodeModel
import ne.VoiceDramaDetailState

class VoiceDramaDetailController(private val viewModel: VoiceDramaDetailViewModel) :
    TypedEpoxyController<VoiceDramaDetailState>() {
    override fun buildModels(data: VoiceDramaDetailState?) {
        // A null state builds no models, so the screen stays empty until a state is set.
        data ?: return

        VoiceDramaDescriptionModel()
            .id("voice drama description")
            .detail(data.detail)
            .info(data.detail.info)
            .addTo(this)

        data.banners.forEach { banner ->
            VoiceDramaBannerModel(banner)
                .id("voice drama detail banner ${banner.id}")
                .onBannerClicked { event -> viewModel.onEvent(event) }
                .addTo(this)
        }

        VoiceDramaHeaderModel()
            .id("voice drama detail list header")
            .info(data.detail.info)
            .addTo(this)

        // Chapter model ids use the list index, so a chapter keeps its id only while its position
        // stays the same. Every chapter also gets the shared info and purchase flag.
        data.detail.chapters.forEachIndexed { i, episode ->
            VoiceDramaEpisodeModel(
                episode,
                data.detail.info,
                data.detail.isPurchased
            ).id("voice drama detail $i")
                .onClick { viewModel.onChapterClicked(episode) }
                .addTo(this)
        }
    }
}
