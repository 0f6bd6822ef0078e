/*
 * Builds the Epoxy model list for an issue detail screen from one IssueDetailResponse: a header,
 * up to three three-column thumbnail rows, and a footer, added in that order. The response's theme
 * colors are turned into drawables once per build, and the header and rows share them. Each click
 * listener captures the view model and the response. Clicks therefore call IssueDetailViewModel
 * with ids or the issue taken from the data that was current when the models were built. A row is
 * added only when the first entry of its list is present.
 */
package jp.co.obnoto.mangapark.ui.manga.issue.detail

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.FooterModel_
import jp.co.obnoto.mangapark.ThreeColumnsImageModel_
import jp.co.obnoto.mangapark.VolumeDetailHeaderModel_
import jp.co.obnoto.mangapark.data.model.remote.response.VolumeDetailUiState
import jp.co.obnoto.mangapark.data.model.view.section.ListSectionKind
import jp.co.obnoto.mangapark.data.model.response.issue.IssueDetailResponse
import jp.co.obnoto.mangapark.ext.color.parseColor
import jp.co.obnoto.mangapark.util.ColorUtil

/**
 * Setting data on this TypedEpoxyController triggers buildModels; the view model is held only so
 * click listeners can call it.
 */
class IssueDetailController(private val viewModel: IssueDetailViewModel) :
    TypedEpoxyController<IssueDetailResponse>() {

  override fun buildModels(data: IssueDetailResponse?) {
    // A null response adds no models, so the list stays empty until data is set.
    data ?: return
    // Locals: the model-builder blocks below can't reach the controller's members implicitly.
    val viewModel = viewModel
    // The first, second and third entries fill a row's main, next and previous cells respectively,
    // and any of them may be null.
    val galleryImages = data.nextChapters
    val imageFirst = galleryImages.component1()
    val imageSecond = galleryImages.component2()
    val imageThird = galleryImages.component3()
    val recommendedTitles = data.recommendedTitles
    val titleRecommendedFirst = recommendedTitles.component1()
    val titleRecommendedSecond = recommendedTitles.component2()
    val titleRecommendedThird = recommendedTitles.component3()
    val componentTitles = data.componentTitles
    val componentTitleFirst = componentTitles.component1()
    val componentTitleSecond = componentTitles.component2()
    val componentTitleThird = componentTitles.component3()
    // Button backgrounds: this one passes mainColor for both color arguments, while the next
    // passes backgroundColor and then mainColor. Each hex string is parsed again at every call.
    val gradationTopStartToBottom = ColorUtil.createDrawable(
        0,
        8.0F,
        data.themeColor.mainColor.parseColor(),
        data.themeColor.mainColor.parseColor()
    )
    val gradationBottomStartToBottom = ColorUtil.createDrawable(
        0,
        8.0F,
        data.themeColor.backgroundColor.parseColor(),
        data.themeColor.mainColor.parseColor()
    )
    // Thumbnail stroke shared by the first two rows; the recommended row sets none.
    val strokeThumbnailLayer = ColorUtil.createDrawable(
        0,
        8.0F,
        0,
        Color.parseColor(STROKE_COLOR_STRING)
    )
    // mainColor combined with the alpha constant gives the translucent fill that the header and
    // all three rows use as their background.
    val colorDrawable = ColorUtil.ColorAlphaResolver.applyAlpha(
        data.themeColor.mainColor,
        ALPHA_80_PERCENT
    )
    val colorBackgroundDrawable =
      ColorDrawable(colorDrawable)
    val volumeDetailHeaderModel = VolumeDetailHeaderModel_().apply {
      // The id embeds titleId, so Epoxy treats a header for another title as a different model
      // when diffing.
      id("volumeIssueDetailTitleInfo${data.titleId}")
      // The description decides whether the view-all link shows, which happens only when it is not
      // blank. It also serves as the remaining-time text.
      showViewAll(data.description.isNotBlank())
      remainingTime(data.description)
      backgroundDrawable(colorBackgroundDrawable)
      variant(VolumeDetailUiState.VolumeVariant(data.issue))
      price(data.issue.coinLabel)
      title(data.titleName)
      remainingTimeTextColor(data.themeColor.textColor.parseColor())
      remainingTimeColor(data.themeColor.mainColor.parseColor())
      remainingTimeBackgroundColor(ColorDrawable(data.themeColor.backgroundColor.parseColor()))
      secondaryButtonBackgroundDrawable(gradationTopStartToBottom)
      primaryButtonBackgroundDrawable(gradationBottomStartToBottom)
      text(data.issue.name)
      // The issue's readable and purchasable flags feed the secondary and primary button text. A
      // primary click opens the chapter, and a secondary click opens the issue viewer.
      secondaryButtonText(data.issue.isReadable)
      primaryButtonText(data.issue.isPurchasable)
      onViewAllClickListener { _ ->
        viewModel.openAuthorPage(
            data.titleId,
            data.authorName
        )
      }
      onSmsAlarmToggleClickListener { _ ->
        viewModel.emitShare()
      }
      onPrimaryButtonClickListener { _ ->
        viewModel.openChapter(
            data.issue
        )
      }
      onSecondaryButtonClickListener { _ ->
        viewModel.openIssueViewer(
            data.issue
        )
      }
    }
    add(volumeDetailHeaderModel)
    // This row is added only when the first next-chapter entry is non-null. Its id goes into the
    // model id, so a different first entry yields a new model rather than an update of the old
    // one.
    data.nextChapters.first?.also {
      add(
          ThreeColumnsImageModel_().apply {
            id("nextIssuesThreeColumnsImageView_${it.id}")
            backgroundDrawable(colorBackgroundDrawable)
            ignoreThumbnailBackgroundDrawable(ColorDrawable(data.themeColor.backgroundColor.parseColor()))
            strokeDrawable(strokeThumbnailLayer)
            listSectionKind(ListSectionKind.SAME_TITLE_CHAPTERS.value)
            onHeaderClickListener { _ ->
              viewModel.emitFollow(
                  data.titleId
              )
            }
            // Inside each also block, it is that cell's own entry, shadowing the row's first
            // entry. A click therefore sends the clicked cell's id to emitLike.
            imageFirst
                ?.also {
                  url(it.thumbnailUrl)
                  status(it.title)
                  onClickListener { _ ->
                    viewModel.emitLike(
                        it.id
                    )
                  }
                  hasTimeSaleVolume(it.isBadgeVisible)
                }
            // Each flag comes from the same null check that guards filling the cell. For example,
            // two entries give hasNextCell true and hasPrevCell false, so the prev fields stay
            // unset.
            hasNextCell(imageSecond != null)
            imageSecond
                ?.also {
                  nextUrl(it.thumbnailUrl)
                  nextStatus(it.title)
                  nextOnClickListener { _ ->
                    viewModel.emitLike(
                        it.id
                    )
                  }
                  nextHasTimeSaleVolume(it.isBadgeVisible)
                }
            hasPrevCell(imageThird != null)
            imageThird
                ?.also {
                  prevUrl(it.thumbnailUrl)
                  prevStatus(it.title)
                  prevOnClickListener { _ ->
                    viewModel.emitLike(
                        it.id
                    )
                  }
                  prevHasTimeSaleVolume(it.isBadgeVisible)
                }
          }
      )
    }
    // Same layout as the row above, but the cells show name and hasTimeSaleVolume. Header clicks
    // call emitDownload with the titleId, and cell clicks call emitSubscribe with the cell's id.
    data.componentTitles.first?.also {
      add(
          ThreeColumnsImageModel_().apply {
            id("componentComicsThreeColumnsImageView_${it.id}")
            backgroundDrawable(colorBackgroundDrawable)
            ignoreThumbnailBackgroundDrawable(ColorDrawable(data.themeColor.backgroundColor.parseColor()))
            strokeDrawable(strokeThumbnailLayer)
            listSectionKind(ListSectionKind.SAME_AUTHOR_TITLES.value)
            onHeaderClickListener { _ ->
              viewModel.emitDownload(
                  data.titleId
              )
            }
            componentTitleFirst
                ?.also {
                  url(it.thumbnailUrl)
                  status(it.name)
                  onClickListener { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  hasTimeSaleVolume(it.hasTimeSaleVolume)
                }
            hasNextCell(componentTitleSecond != null)
            componentTitleSecond
                ?.also {
                  nextUrl(it.thumbnailUrl)
                  nextStatus(it.name)
                  nextOnClickListener { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  nextHasTimeSaleVolume(it.hasTimeSaleVolume)
                }
            hasPrevCell(componentTitleThird != null)
            componentTitleThird
                ?.also {
                  prevUrl(it.thumbnailUrl)
                  prevStatus(it.name)
                  prevOnClickListener { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  prevHasTimeSaleVolume(it.hasTimeSaleVolume)
                }
          }
      )
    }
    // Recommended row: the cells show the author. Unlike the two rows above, it sets no stroke
    // drawable and no header click listener.
    data.recommendedTitles.first?.also {
      add(
          ThreeColumnsImageModel_().apply {
            id("recommendedComicsThreeColumnsImageView_${it.id}")
            backgroundDrawable(colorBackgroundDrawable)
            ignoreThumbnailBackgroundDrawable(ColorDrawable(data.themeColor.backgroundColor.parseColor()))
            listSectionKind(ListSectionKind.RECOMMEND.value)
            titleRecommendedFirst
                ?.also {
                  url(it.thumbnailUrl)
                  status(it.author)
                  onClickListener { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  hasTimeSaleVolume(it.hasTimeSaleVolume)
                }
            hasNextCell(titleRecommendedSecond != null)
            titleRecommendedSecond
                ?.also {
                  nextUrl(it.thumbnailUrl)
                  nextStatus(it.author)
                  nextOnClickListener { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  nextHasTimeSaleVolume(it.hasTimeSaleVolume)
                }
            hasPrevCell(titleRecommendedThird != null)
            titleRecommendedThird
                ?.also {
                  prevUrl(it.thumbnailUrl)
                  prevStatus(it.author)
                  prevOnClickListener { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  prevHasTimeSaleVolume(it.hasTimeSaleVolume)
                }
          }
      )
    }
    // modelCountBuiltSoFar counts the models already added in this build, from 1 (header only) to
    // 4 (all rows). The footer's id therefore follows from how many rows were added; for example,
    // the header plus two rows gives 3.
    val modelCountBuiltSoFar = modelCountBuiltSoFar
    add(
        FooterModel_().apply {
          id(modelCountBuiltSoFar)
          bottomPadding(32)
        }
    )
  }

  companion object {
    /**
     * Alpha hex pair that applyAlpha combines with the theme's mainColor string for the shared
     * background.
     */
    private const val ALPHA_80_PERCENT = "CC"
    private const val STROKE_COLOR_STRING = "#FFFFFF"
  }
}
