/*
 * Turns a loaded title detail into the rows of the title screen, in a fixed order: header, update
 * info, expandable description, an optional purchase button, a spacer, one banner per event and
 * the sort control. Each chapter-list section then adds an optional volume row and its chapter
 * rows, with tinted dividers between sections and a space at the bottom. Every row's click
 * callback forwards straight to a method of the given view model, so the controller keeps no state
 * of its own. getLasReadChapterPosition scans the rows already built to find where the last-read
 * chapter sits.
 */
package jp.co.obnoto.mangapark.ui.manga.title.detail

import androidx.core.graphics.ColorUtils
import com.airbnb.epoxy.TypedEpoxyController
import common.SpaceModel_
import common.VerticalSpaceModel_
import domain.MangaTitleDetail
import jp.co.obnoto.mangapark.R
import titleitem.MangaTitleDetailSortOrderModel

class MangaTitleDetailController(private val viewModel: MangaTitleDetailViewModel) : TypedEpoxyController<MangaTitleDetail>() {
    override fun buildModels(data: MangaTitleDetail?) {
        // Null data adds no models, so the list is left empty.
        if (data == null) return

        titledetail.MangaTitleDetailHeaderTitleModel(data.title).apply {
            id("manga title detail header title")
            onReviewClick {
                viewModel.onReviewClicked()
            }
            onBookmarkClick {
                viewModel.toggleBookmark()
            }
            onShareClick {
                viewModel.onShareClicked()
            }
        }.addTo(this)

        titledetail.MangaTitleDetailUpdateInfoModel(data.updateInfo, data.title).apply {
            id("manga title detail update info")
            onAdTargetClick {
                viewModel.onAdTargetSelected(it)
            }
        }.addTo(this)

        titledetail.MangaTitleDetailExpandableLayoutModel(data).apply {
            id("manga title detail expandable layout")
            onTagClick {
                viewModel.onTagSelected(it)
            }
            onRatingOpen {
                viewModel.trackRatingOpened()
            }
        }.addTo(this)

        // The purchase button row appears only when purchaseInfo is non-null.
        data.purchaseInfo?.let { value ->
            titledetail.MangaTitleDetailPurchaseButtonModel(value, data.title.colors).apply {
                id("manga title detail purchase button")
                onPurchaseClick {
                    viewModel.onEpisodeSelected(it)
                }
            }.addTo(this)
        }

        VerticalSpaceModel_().apply {
            id("bannerTopSpace")
            height(16)
        }.addTo(this)

        // Each banner's id contains its event id, so events need distinct ids to give every banner
        // a unique model id.
        data.events.forEach {
            titleitem.MangaTitleDetailBannerModel(it).apply {
                id("manga title detail banner ${it.id}")
                onBannerClick {
                    viewModel.onEventClicked(it)
                }
            }.addTo(this)
        }

        // The sort control is also given the total chapter count, taken from the title's chapter
        // list.
        MangaTitleDetailSortOrderModel(data.sortOrder, data.title.colors, data.title.chapterList.chapters.size).apply {
            id("manga title detail sort order")
            onAscendingClick {
                viewModel.sortAscending()
            }
            onDescendingClick {
                viewModel.sortDescending()
            }
        }.addTo(this)

        data.title.chapterList.sections.forEachIndexed { index, section ->
            section.volume?.let { volume ->
                titledetail.MangaTitleDetailVolumeModel(volume, data.title.colors).apply {
                    // The section index is part of the id, so the same volume or chapter in two
                    // sections still gets distinct ids, e.g. chapter 7 in sections 0 and 1 gives
                    // "... chapter 7 0" and "... chapter 7 1".
                    id("mangaTitleDetailChapterListVolumeView_${volume.id}_$index")
                    onVolumeClick {
                        viewModel.onVolumeSelected(volume)
                    }
                }.addTo(this)
            }

            section.chapters.forEach { chapter ->
                titledetail.MangaTitleDetailChapterModel(chapter, data.title.colors, data.title.latestChapterId, data.lastReadChapterId, data.nextChapterId, data.title.isCompleted).apply {
                    id("manga title detail chapter ${chapter.id} $index")
                    onChapterClick {
                        viewModel.onChapterRead(chapter)
                    }
                }.addTo(this)
            }

            // Dividers go only between sections: with 3 sections, indices 0 and 1 get one and
            // index 2 does not.
            if (index != data.title.chapterList.sections.size - 1) {
                VerticalSpaceModel_().apply {
                    id("verticalSpace_$index")
                    height(24)
                    // The tint is applied at bind time: gray_3f with the alpha from the
                    // manga_title_divider_alpha resource.
                    onBind { _, holder, _ ->
                        val root = holder.dataBinding.root
                        root.setBackgroundColor(ColorUtils.setAlphaComponent(root.context.getColor(R.color.gray_3f), root.resources.getInteger(
                            R.integer.manga_title_divider_alpha)))
                    }
                    // Clearing the background on unbind stops a recycled view from keeping the
                    // divider tint.
                    onUnbind { _, holder ->
                        holder.dataBinding.root.background = null
                    }
                }.addTo(this)
            }
        }

        // A zero-width, 144-high space at the end leaves room below the last chapter row.
        SpaceModel_().apply {
            id("space")
            width(0)
            height(144)
        }.addTo(this)
    }

    /**
     * Checks every adapter row in order and returns the position of the first chapter row whose id
     * matches; it returns 0 when none matches, the same value as the first row.
     */
    fun getLasReadChapterPosition(lastReadChapterId: Int): Int {
        (0 until adapter.itemCount).forEach {
            val model = adapter.getModelAtPosition(it)
            if (model is titledetail.MangaTitleDetailChapterModel &&
                model.chapter.id == lastReadChapterId
            ) {
                return it
            }
        }
        return 0
    }
}
