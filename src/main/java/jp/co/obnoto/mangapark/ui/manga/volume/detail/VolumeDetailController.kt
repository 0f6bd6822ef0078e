/*
 * Turns one VolumeDetailUiState into the Epoxy model list for a volume detail screen: a header, up
 * to three three-column image sections, then a footer. buildModels builds the shared drawables
 * from the state's primary, secondary and accent colors once per build and passes the same
 * instances to several models. Each section is added only when its list's first() is non-null, and
 * its three slots are filled from that list's destructured components. Every click listener only
 * forwards a title, volume or chapter id to VolumeDetailViewModel.
 */
package jp.co.obnoto.mangapark.ui.manga.volume.detail

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

import com.airbnb.epoxy.TypedEpoxyController

import jp.co.obnoto.mangapark.footer
import jp.co.obnoto.mangapark.threeColumnsImage
import jp.co.obnoto.mangapark.volumeDetailHeader
import jp.co.obnoto.mangapark.data.model.remote.response.VolumeDetailUiState
import jp.co.obnoto.mangapark.data.model.view.section.ListSectionKind
import jp.co.obnoto.mangapark.util.ColorUtil

/**
 * Holds no state beyond the view model; Epoxy runs buildModels again on each setData and diffs the
 * new models against the old ones by id.
 */
class VolumeDetailController(
    private val viewModel: VolumeDetailViewModel
) : TypedEpoxyController<VolumeDetailUiState>() {

    companion object {
        /**
         * Hex alpha passed to applyAlpha: 0xCC is 204, and 204/255 is about 0.8.
         */
        private const val ALPHA_80_PERCENT = "CC"
        /**
         * Color.parseColor throws IllegalArgumentException on a malformed string, so this must
         * stay a valid #RRGGBB or #AARRGGBB value.
         */
        private const val STROKE_COLOR_STRING = "#FFFFFF"
    }

    /**
     * A null state returns before any model is added, so the list ends up empty rather than partly
     * built.
     */
    override fun buildModels(data: VolumeDetailUiState?) {
        val volumeDetailState = data ?: return
        // Locals: the model-builder blocks below can't reach the controller's members implicitly.
        val viewModel = viewModel

        // Each component is a nullable cell read by position; for chapters they go to the main,
        // next and prev slots of the first section.
        val (currentChapterCell, nextChapterCell, prevChapterCell) = volumeDetailState.chapters
        // Same positional split for both title lists: first to the main slot, second to next,
        // third to prev.
        val (recommendedFirstCell, recommendedSecondCell, recommendedThirdCell) = volumeDetailState.recommendedTitles
        val (sameAuthorFirstCell, sameAuthorSecondCell, sameAuthorThirdCell) = volumeDetailState.sameAuthorTitles

        // Primary color in both color positions; set below as the header's secondary button
        // background.
        val blockBackgroundDrawable = ColorUtil.createRoundRectDrawable(
            0,
            8f,
            ColorUtil.toColorInt(volumeDetailState.colors.primary),
            ColorUtil.toColorInt(volumeDetailState.colors.primary)
        )
        // Secondary color first and primary second; set below as the header's primary button
        // background.
        val pressBlockBackgroundDrawable = ColorUtil.createRoundRectDrawable(
            0,
            8f,
            ColorUtil.toColorInt(volumeDetailState.colors.secondary),
            ColorUtil.toColorInt(volumeDetailState.colors.primary)
        )
        // Rounded drawable with a white outline and no fill
        val blockStrokeDrawable = ColorUtil.createRoundRectDrawable(
            0,
            8f,
            0,
            Color.parseColor(STROKE_COLOR_STRING)
        )
        // Primary color at about 80% opacity; one ColorDrawable made from it is shared by the
        // header and every image section.
        val backgroundColor =
            ColorUtil.ColorAlphaResolver.applyAlpha(volumeDetailState.colors.primary, ALPHA_80_PERCENT)
        val backgroundColorDrawable = ColorDrawable(backgroundColor)

        volumeDetailHeader {
            // Keyed by title id, so the header keeps its identity across rebuilds for the same
            // title and is replaced when the title changes.
            id("volumeIssueDetailTitleInfo${volumeDetailState.titleId}")
            // isBlank is true for an empty or whitespace-only title, which hides the view-all
            // link.
            showViewAll(!volumeDetailState.title.isBlank())
            title(volumeDetailState.title)
            backgroundDrawable(backgroundColorDrawable)
            variant(volumeDetailState.volume)
            price(volumeDetailState.price)
            remainingTime(volumeDetailState.remainingTime)
            // Accent for the remaining-time element, primary for its text, and secondary for the
            // drawable behind it.
            remainingTimeColor(ColorUtil.toColorInt(volumeDetailState.colors.accent))
            remainingTimeTextColor(ColorUtil.toColorInt(volumeDetailState.colors.primary))
            remainingTimeBackgroundColor(
                ColorDrawable(
                    ColorUtil.toColorInt(volumeDetailState.colors.secondary)
                )
            )
            secondaryButtonBackgroundDrawable(blockBackgroundDrawable)
            primaryButtonBackgroundDrawable(pressBlockBackgroundDrawable)
            text(volumeDetailState.volume.statusText)
            secondaryButtonText(volumeDetailState.volume.isSecondaryButtonVisible)
            primaryButtonText(volumeDetailState.volume.isPrimaryButtonVisible)
            // Listeners capture this build's state: view-all opens title detail by titleId, while
            // both buttons and the alarm toggle act on volumeId.
            onViewAllClickListener(View.OnClickListener {
                viewModel.openTitleDetail(volumeDetailState.titleId)
            })
            onPrimaryButtonClickListener(View.OnClickListener {
                viewModel.showBuyOptions(volumeDetailState.volumeId)
            })
            onSecondaryButtonClickListener(View.OnClickListener {
                viewModel.openSample(volumeDetailState.volumeId)
            })
            onSmsAlarmToggleClickListener(View.OnClickListener {
                viewModel.showVolumeMenu(volumeDetailState.volumeId)
            })
        }

        // This section is added only when first() returns non-null. Its id is built from that value's
        // id, so the model is keyed per item.
        volumeDetailState.chapters.first()?.let { chapter ->
            threeColumnsImage {
                id("nextVolumesThreeColumnsImageView_${chapter.id}")
                backgroundDrawable(backgroundColorDrawable)
                // A fresh secondary-color drawable per section, unlike the shared background
                // drawable.
                ignoreThumbnailBackgroundDrawable(ColorDrawable(ColorUtil.toColorInt(volumeDetailState.colors.secondary)))
                strokeDrawable(blockStrokeDrawable)
                // The three sections differ here as SAME_TITLE_CHAPTERS, SAME_AUTHOR_TITLES and
                // RECOMMEND.
                listSectionKind(ListSectionKind.SAME_TITLE_CHAPTERS.value)
                onHeaderClickListener(View.OnClickListener {
                    viewModel.openTitleDetail(volumeDetailState.titleId)
                })

                // The main slot has no has-flag: when currentChapterCell is null its attributes
                // are left unset, keeping whatever the model defaults to.
                currentChapterCell?.let { currentChapterVolume ->
                    hasTimeSaleVolume(currentChapterCell.hasTimeSaleVolume)
                    status(currentChapterCell.name)
                    // Chapter cells open the chapter by its own id, whereas cells in the two title
                    // sections open title detail.
                    onClickListener(View.OnClickListener {
                        viewModel.openChapter(
                            currentChapterVolume.id
                        )
                    })
                    url(currentChapterVolume.thumbnailUrl)
                }

                // The flag is set before the null check, so an absent next chapter still sends
                // false while its status, url and listener stay unset.
                hasNextCell(nextChapterCell != null)
                nextChapterCell?.let { nextChapterVolume ->
                    nextHasTimeSaleVolume(nextChapterVolume.hasTimeSaleVolume)
                    nextStatus(nextChapterVolume.name)
                    nextOnClickListener(View.OnClickListener {
                        viewModel.openChapter(
                            nextChapterVolume.id
                        )
                    })
                    nextUrl(nextChapterVolume.thumbnailUrl)
                }

                // Same pattern for the prev slot: false when prevChapterCell is null, and nothing
                // else is set.
                hasPrevCell(prevChapterCell != null)
                prevChapterCell?.let { prevChapterVolume ->
                    prevHasTimeSaleVolume(prevChapterVolume.hasTimeSaleVolume)
                    prevStatus(prevChapterVolume.name)
                    prevOnClickListener(View.OnClickListener {
                        viewModel.openChapter(
                            prevChapterVolume.id
                        )
                    })
                    prevUrl(prevChapterVolume.thumbnailUrl)
                }
            }
        }

        // Present only when the same-author list has a first item; the header click calls
        // openSameAuthorTitles with the current titleId, not a cell's id.
        volumeDetailState.sameAuthorTitles.first()?.let { titleIndex ->
            threeColumnsImage {
                id("sameAuthorComicsThreeColumnsImageView_${titleIndex.id}")
                backgroundDrawable(backgroundColorDrawable)
                ignoreThumbnailBackgroundDrawable(ColorDrawable(ColorUtil.toColorInt(volumeDetailState.colors.secondary)))
                strokeDrawable(blockStrokeDrawable)
                listSectionKind(ListSectionKind.SAME_AUTHOR_TITLES.value)
                onHeaderClickListener(View.OnClickListener {
                    viewModel.openSameAuthorTitles(volumeDetailState.titleId)
                })

                sameAuthorFirstCell?.let { sameAuthorFirstTitle ->
                    hasTimeSaleVolume(sameAuthorFirstTitle.hasTimeSaleVolume)
                    status(sameAuthorFirstTitle.name)
                    onClickListener(View.OnClickListener {
                        viewModel.openTitleDetail(
                            sameAuthorFirstTitle.id
                        )
                    })
                    url(sameAuthorFirstTitle.thumbnailUrl)
                }

                // As in the chapter section, the second title fills the next slot and the third
                // the prev slot.
                hasNextCell(sameAuthorSecondCell != null)
                sameAuthorSecondCell?.let { sameAuthorSecondTitle ->
                    nextHasTimeSaleVolume(sameAuthorSecondTitle.hasTimeSaleVolume)
                    nextStatus(sameAuthorSecondTitle.name)
                    nextOnClickListener(View.OnClickListener {
                        viewModel.openTitleDetail(
                            sameAuthorSecondTitle.id
                        )
                    })
                    nextUrl(sameAuthorSecondTitle.thumbnailUrl)
                }

                hasPrevCell(sameAuthorThirdCell != null)
                sameAuthorThirdCell?.let { sameAuthorThirdTitle ->
                    prevHasTimeSaleVolume(sameAuthorThirdTitle.hasTimeSaleVolume)
                    prevStatus(sameAuthorThirdTitle.name)
                    prevOnClickListener(View.OnClickListener {
                        viewModel.openTitleDetail(
                            sameAuthorThirdTitle.id
                        )
                    })
                    prevUrl(sameAuthorThirdTitle.thumbnailUrl)
                }
            }
        }

        // Unlike the other two sections, this one sets no strokeDrawable and no header click
        // listener, and its cells show the author rather than the name.
        volumeDetailState.recommendedTitles.first()?.let { titleIndex ->
            threeColumnsImage {
                id("recommendedComicsThreeColumnsImageView_${titleIndex.id}")
                backgroundDrawable(backgroundColorDrawable)

                ignoreThumbnailBackgroundDrawable(ColorDrawable(ColorUtil.toColorInt(volumeDetailState.colors.secondary)))

                listSectionKind(ListSectionKind.RECOMMEND.value)

                recommendedFirstCell?.let { recommendedFirstTitle ->
                    hasTimeSaleVolume(recommendedFirstTitle.hasTimeSaleVolume)
                    status(recommendedFirstTitle.author)
                    onClickListener(View.OnClickListener {
                        viewModel.openTitleDetail(
                            recommendedFirstTitle.id
                        )
                    })
                    url(recommendedFirstTitle.thumbnailUrl)
                }

                hasNextCell(recommendedSecondCell != null)
                recommendedSecondCell?.let { recommendedSecondTitle ->
                    nextHasTimeSaleVolume(recommendedSecondTitle.hasTimeSaleVolume)
                    nextStatus(recommendedSecondTitle.author)
                    nextOnClickListener(View.OnClickListener {
                        viewModel.openTitleDetail(
                            recommendedSecondTitle.id
                        )
                    })
                    nextUrl(recommendedSecondTitle.thumbnailUrl)
                }

                hasPrevCell(recommendedThirdCell != null)
                recommendedThirdCell?.let { recommendedThirdTitle ->
                    prevHasTimeSaleVolume(recommendedThirdTitle.hasTimeSaleVolume)
                    prevStatus(recommendedThirdTitle.author)
                    prevOnClickListener(View.OnClickListener {
                        viewModel.openTitleDetail(
                            recommendedThirdTitle.id
                        )
                    })
                    prevUrl(recommendedThirdTitle.thumbnailUrl)
                }
            }
        }
        // Read outside the footer block, where it counts the models added so far in this build:
        // the header plus whichever sections were present, so 1 to 4.
        val modelCountBuiltSoFar = modelCountBuiltSoFar
        footer {
            // The id follows the section count; for example header, chapters and recommended give
            // 3, so when a section appears or disappears the footer is treated as a different
            // model.
            id(modelCountBuiltSoFar)
            bottomPadding(32)
        }
    }
}
