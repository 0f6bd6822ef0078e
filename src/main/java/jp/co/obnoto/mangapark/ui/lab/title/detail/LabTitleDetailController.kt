/*
 * Builds the Epoxy list for a lab title detail screen from one LabTitleDetailState, in a fixed
 * order: header, description, sort bar, one row per chapter, then a bottom spacer. Each click
 * handler calls LabTitleDetailViewModel, and the list is rebuilt only when a new state is handed
 * to the controller.
 */
package jp.co.obnoto.mangapark.ui.lab.title.detail

import com.airbnb.epoxy.TypedEpoxyController
import common.VerticalSpaceModel
import domain.SortType
import entity.LabTitleDetailState
import lab.LabTitleDetailChapterModel
import lab.LabTitleDetailDescriptionModel
import lab.LabTitleDetailHeaderModel
import sort.SortOrderModel

class LabTitleDetailController(
    private val viewModel: LabTitleDetailViewModel
) : TypedEpoxyController<LabTitleDetailState>() {

    override fun buildModels(data: LabTitleDetailState?) {
        // A null state builds no models, so the list shows nothing.
        val state = data ?: return
        LabTitleDetailHeaderModel(state.labTitle()).run {
            id("lab title detail header title")
            onFirstClick { viewModel.toggleBookmark() }
            onSecondClick { viewModel.openTitleAuthor() }
            onThirdClick { viewModel.openTitleDetail() }
            addTo(this@LabTitleDetailController)
        }

        LabTitleDetailDescriptionModel(
            voiceDramaInfo = state.labTitle(),
            description = state.description()
        ).run {
            id("lab title detail tag description")
            addTo(this@LabTitleDetailController)
        }

        SortOrderModel(
            sortOrder = state.sortOrder(),
            voiceDramaInfo = state.labTitle().voiceDramaInfo(),
            totalSize = state.labTitle().chapters().size
        ).run {
            id("lab title detail sort order")
            // The two sort controls always send fixed values, ASC or DESC, whatever the current
            // sortOrder is.
            onSortClick { viewModel.changeSortType(SortType.ASC) }
            onOrderClick { viewModel.changeSortType(SortType.DESC) }
            addTo(this@LabTitleDetailController)
        }

        // Rows follow the chapter list's own order, because sortOrder is only passed to the sort
        // bar here.
        state.labTitle().chapters().forEach { chapter ->
            LabTitleDetailChapterModel(
                chapter = chapter,
                voiceDramaInfo = state.labTitle().voiceDramaInfo(),
                lastChapterId = state.labTitle().lastChapterId(),
                currentChapterId = state.currentChapterId()
            ).run {
                // Putting the chapter id in the model id lets Epoxy match rows across rebuilds,
                // and two chapters with the same id would give clashing ids.
                id("lab title detail chapter ${chapter.chapterId()}")
                onClick { viewModel.onChapterClicked(chapter) }
                addTo(this@LabTitleDetailController)
            }
        }

        VerticalSpaceModel().run {
            id("lab title detail bottom space")
            // The spacer is added after the loop, so it is always last, even when there are no
            // chapters.
            height(144)
            addTo(this@LabTitleDetailController)
        }
    }
}
