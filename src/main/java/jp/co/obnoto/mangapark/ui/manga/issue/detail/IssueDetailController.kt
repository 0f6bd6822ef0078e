package jp.co.obnoto.mangapark.ui.manga.issue.detail

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.FooterModel
import jp.co.obnoto.mangapark.ThreeColumnsImageModel
import jp.co.obnoto.mangapark.VolumeDetailHeaderModel
import jp.co.obnoto.mangapark.data.model.view.section.StoreTag
import jp.co.obnoto.mangapark.data.model.response.issue.IssueDetailResponse
import jp.co.obnoto.mangapark.ext.color.parseColor
import jp.co.obnoto.mangapark.util.ColorUtil

class IssueDetailController(private val viewModel: IssueDetailViewModel) :
    TypedEpoxyController<IssueDetailResponse>() {

  override fun buildModels(data: IssueDetailResponse?) {
    // With no data, nothing is built, not even the footer, so the list renders empty.
    data ?: return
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
    // Both colours are mainColor, so this drawable has no visible gradient. The bottom one below
    // runs from backgroundColor to mainColor.
    val gradationTopStartToBottom = ColorUtil.roundedDrawable(
        0,
        8.0F,
        data.themeColor.mainColor.parseColor(),
        data.themeColor.mainColor.parseColor()
    )
    val gradationBottomStartToBottom = ColorUtil.roundedDrawable(
        0,
        8.0F,
        data.themeColor.backgroundColor.parseColor(),
        data.themeColor.mainColor.parseColor()
    )
    // This passes 0 and opaque white in the colour slots. The result is shared by every section
    // that sets thumbnailStroke.
    val strokeThumbnailLayer = ColorUtil.roundedDrawable(
        0,
        8.0F,
        0,
        Color.parseColor(STROKE_COLOR_STRING)
    )
    // The alpha is a two-digit hex string. "CC" is 204 of 255, about 80% opacity applied to
    // mainColor.
    val colorDrawable = ColorUtil.withAlpha(
        data.themeColor.mainColor,
        ALPHA_80_PERCENT
    )
    // One ColorDrawable instance is shared by the header and every section header background.
    val colorBackgroundDrawable =
      ColorDrawable(colorDrawable)
    val volumeDetailHeaderModel = VolumeDetailHeaderModel().apply {
      // The id depends only on titleId, so rebuilding with fresh data for the same title updates
      // the header in place.
      id("volumeIssueDetailTitleInfo${data.titleId}")
      // Blank descriptions, including whitespace-only ones, hide the description view while still
      // passing the text.
      descriptionVisible(data.description.isNotBlank())
      description(data.description)
      background(colorBackgroundDrawable)
      issue(data.issue)
      authorName(data.authorName)
      titleName(data.titleName)
      textColor(data.themeColor.textColor.parseColor())
      mainColor(data.themeColor.mainColor.parseColor())
      contentBackground(ColorDrawable(data.themeColor.backgroundColor.parseColor()))
      gradationTop(gradationTopStartToBottom)
      gradationBottom(gradationBottomStartToBottom)
      issueName(data.issue.name)
      readEnabled(data.issue.isReadable)
      purchaseEnabled(data.issue.isPurchasable)
      onClickAuthor { _ ->
        viewModel.openAuthorPage(
            data.titleId,
            data.authorName
        )
      }
      onClickShare { _ ->
        viewModel.emitShare()
      }
      onClickChapter { _ ->
        viewModel.openChapter(
            data.issue
        )
      }
      onClickViewer { _ ->
        viewModel.openIssueViewer(
            data.issue
        )
      }
    }
    add(volumeDetailHeaderModel)
    // A section is added only when its first entry is non-null. Its id is built from that first
    // entry's id, so a different leading item makes Epoxy treat it as a new model rather than an
    // update.
    data.nextChapters.first?.also {
      add(
          ThreeColumnsImageModel().apply {
            id("nextIssuesThreeColumnsImageView_${it.id}")
            headerBackground(colorBackgroundDrawable)
            contentBackground(ColorDrawable(data.themeColor.backgroundColor.parseColor()))
            thumbnailStroke(strokeThumbnailLayer)
            sectionTitle(StoreTag.SAME_TITLE_CHAPTERS.title)
            onClickMore { _ ->
              viewModel.emitFollow(
                  data.titleId
              )
            }
            // The inner `it` shadows the section's `it`, so each click handler sends the id of its
            // own cell, not the first entry's id.
            imageFirst
                ?.also {
                  firstThumbnailUrl(it.thumbnailUrl)
                  firstTitle(it.title)
                  onClickFirst { _ ->
                    viewModel.emitLike(
                        it.id
                    )
                  }
                  firstBadgeVisible(it.isBadgeVisible)
                }
            // Visibility comes from nullness. When an entry is null, the setters below are skipped
            // and that cell keeps the model's default values, so hiding it is what keeps stale
            // defaults off screen.
            secondVisible(imageSecond != null)
            imageSecond
                ?.also {
                  secondThumbnailUrl(it.thumbnailUrl)
                  secondTitle(it.title)
                  onClickSecond { _ ->
                    viewModel.emitLike(
                        it.id
                    )
                  }
                  secondBadgeVisible(it.isBadgeVisible)
                }
            thirdVisible(imageThird != null)
            imageThird
                ?.also {
                  thirdThumbnailUrl(it.thumbnailUrl)
                  thirdTitle(it.title)
                  onClickThird { _ ->
                    viewModel.emitLike(
                        it.id
                    )
                  }
                  thirdBadgeVisible(it.isBadgeVisible)
                }
          }
      )
    }
    data.componentTitles.first?.also {
      add(
          ThreeColumnsImageModel().apply {
            // Each section uses its own id prefix, so the same item id appearing in two sections
            // does not produce duplicate model ids.
            id("componentComicsThreeColumnsImageView_${it.id}")
            headerBackground(colorBackgroundDrawable)
            contentBackground(ColorDrawable(data.themeColor.backgroundColor.parseColor()))
            thumbnailStroke(strokeThumbnailLayer)
            sectionTitle(StoreTag.COMPONENT_TITLES.title)
            onClickMore { _ ->
              viewModel.emitDownload(
                  data.titleId
              )
            }
            componentTitleFirst
                ?.also {
                  firstThumbnailUrl(it.thumbnailUrl)
                  firstTitle(it.name)
                  onClickFirst { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  firstBadgeVisible(it.hasTimeSaleVolume)
                }
            secondVisible(componentTitleSecond != null)
            componentTitleSecond
                ?.also {
                  secondThumbnailUrl(it.thumbnailUrl)
                  secondTitle(it.name)
                  onClickSecond { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  secondBadgeVisible(it.hasTimeSaleVolume)
                }
            thirdVisible(componentTitleThird != null)
            componentTitleThird
                ?.also {
                  thirdThumbnailUrl(it.thumbnailUrl)
                  thirdTitle(it.name)
                  onClickThird { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  thirdBadgeVisible(it.hasTimeSaleVolume)
                }
          }
      )
    }
    data.recommendedTitles.first?.also {
      add(
          ThreeColumnsImageModel().apply {
            id("recommendedComicsThreeColumnsImageView_${it.id}")
            headerBackground(colorBackgroundDrawable)
            contentBackground(ColorDrawable(data.themeColor.backgroundColor.parseColor()))
            // This section sets no thumbnail stroke and no onClickMore, unlike the two above, so
            // it keeps the model's defaults for both.
            sectionTitle(StoreTag.RECOMMEND.title)
            titleRecommendedFirst
                ?.also {
                  firstThumbnailUrl(it.thumbnailUrl)
                  // Recommended cells show `author` as their title text. The component section
                  // uses `name` and the next-chapter section uses `title`.
                  firstTitle(it.author)
                  onClickFirst { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  firstBadgeVisible(it.hasTimeSaleVolume)
                }
            secondVisible(titleRecommendedSecond != null)
            titleRecommendedSecond
                ?.also {
                  secondThumbnailUrl(it.thumbnailUrl)
                  secondTitle(it.author)
                  onClickSecond { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  secondBadgeVisible(it.hasTimeSaleVolume)
                }
            thirdVisible(titleRecommendedThird != null)
            titleRecommendedThird
                ?.also {
                  thirdThumbnailUrl(it.thumbnailUrl)
                  thirdTitle(it.author)
                  onClickThird { _ ->
                    viewModel.emitSubscribe(
                        it.id
                    )
                  }
                  thirdBadgeVisible(it.hasTimeSaleVolume)
                }
          }
      )
    }
    add(
        FooterModel().apply {
          // The footer id is the number of models added before it, so it ranges from 1 (header
          // only) to 4 (all three sections shown). It stays unique because no other model here
          // uses a numeric id.
          id(modelCountBuiltSoFar)
          height(32)
        }
    )
  }

  companion object {
    /**
     * Prepended as the alpha byte, so it must stay exactly two hex digits.
     */
    private const val ALPHA_80_PERCENT = "CC"
    private const val STROKE_COLOR_STRING = "#FFFFFF"
  }
}
