/*
 * Renders a list of tutorial titles as clickable Epoxy rows followed by two fixed spacers, and
 * passes each row click to TitlesInAdPageViewModel.addTutorialItem, which decides the destination.
 */
package jp.co.obnoto.mangapark.ui.manga.title.ad.page

import io.karte.android.tracker.autotrack.internal.AutoTrackHook
import com.airbnb.epoxy.TypedEpoxyController
import tutorial.TutorialTitleItemModel
import common.VerticalSpaceModel
import tutorial.TutorialTitle

class TitlesInAdPageController(
    private val viewModel: TitlesInAdPageViewModel
) : TypedEpoxyController<List<TutorialTitle>>() {
    override fun buildModels(data: List<TutorialTitle>?) {
        // A null list builds no models at all, not even the spacers, while an empty list still
        // builds both spacers.
        data ?: return
        data.forEach { title ->
            TutorialTitleItemModel()
                .id("titlesInAdPage_${title.item.key}")
                .tutorialTitle(title)
                .onClick { view ->
                    AutoTrackHook.hookAction("onClick", arrayOf(this, title, view))
                    viewModel.addTutorialItem(title)
                }
                .addTo(this)
        }
        VerticalSpaceModel()
            .height(20)
            .id("verticalSpace_1")
            .addTo(this)
        VerticalSpaceModel()
            .height(65)
            .id("verticalSpace_2")
            .addTo(this)
    }
}
