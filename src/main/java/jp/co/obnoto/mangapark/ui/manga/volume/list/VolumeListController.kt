/*
 * Builds the volume list rows from a VolumeIndexResponse2: an optional header, then a chapter row
 * and a divider for each chapter, all colored from response.theme. Row clicks go to
 * VolumeListViewModel. A null response builds no models.
 */
package jp.co.obnoto.mangapark.ui.manga.volume.list

import android.graphics.drawable.ColorDrawable
import android.view.View
import com.airbnb.epoxy.TypedEpoxyController
import jp.co.obnoto.mangapark.ChapterEpoxyModel_
import jp.co.obnoto.mangapark.DividerEpoxyModel_
import jp.co.obnoto.mangapark.HeaderEpoxyModel_
import jp.co.obnoto.mangapark.data.model.remote.volume.VolumeIndexResponse2
import jp.co.obnoto.mangapark.util.ColorUtil

class VolumeListController(private val viewModel: VolumeListViewModel)
  : TypedEpoxyController<VolumeIndexResponse2>() {

  companion object {
    // Hex alpha for 80% opacity
    private const val ALPHA_80_PERCENT = "CC"
  }

  override fun buildModels(response: VolumeIndexResponse2?) {
    response?.let {
      // Both thumbnail drawables are built once and shared by every row. startColor uses the
      // background color for both colors, and endColor uses the accent color with the background
      // color.
      val startColor = ColorUtil.createDrawable(
          0,
          8.0f,
          ColorUtil.toColor(response.theme.backgroundColor),
          ColorUtil.toColor(response.theme.backgroundColor)
      )
      val endColor = ColorUtil.createDrawable(
          0,
          8.0f,
          ColorUtil.toColor(response.theme.accentColor),
          ColorUtil.toColor(response.theme.backgroundColor)
      )
      // Hex CC is 204 of 255, which is 80% alpha on the theme background.
      val backgroundDrawable =
          ColorDrawable(ColorUtil.ColorAlphaResolver.resolve(response.theme.backgroundColor, ALPHA_80_PERCENT))
      // The header is added only when the message has non-whitespace text.
      if (response.headerMessage.isBlank().not()) {
        HeaderEpoxyModel_()
            .id("headerMessage")
            .background(backgroundDrawable)
            .message(response.headerMessage)
            .addTo(this)
      }
      // Each row's id includes isLocked, so when a chapter's lock state changes it gets a new id
      // and Epoxy treats it as a different model.
      response.chapters.forEach { chapter ->
        ChapterEpoxyModel_()
            .id("volumeIssueList_${chapter.id}_${chapter.isLocked}")
            .chapter(chapter)
            .textColor(ColorUtil.toColor(response.theme.textColor))
            .backgroundColor(ColorUtil.toColor(response.theme.backgroundColor))
            .priceBackground(ColorDrawable(ColorUtil.toColor(response.theme.accentColor)))
            .timeBackground(ColorDrawable(ColorUtil.toColor(response.theme.backgroundColor)))
            .thumbStart(startColor)
            .thumbEnd(endColor)
            .isBought(chapter.isBoughtWithCoin)
            .onDetailClick(View.OnClickListener {
              viewModel.openVolumeDetail(chapter.id)
            })
            .onPreviewClick(View.OnClickListener {
              viewModel.openChapterPurchase(chapter)
            })
            .onViewerClick(View.OnClickListener {
              viewModel.openVolumeViewer(chapter)
            })
            .onMenuClick(View.OnClickListener {
              viewModel.openVolumeViewerWithoutFree(chapter)
            })
            .addTo(this)
        // The divider's id is the number of models added so far, which makes it unique per
        // position. Without a header, the first divider gets id 1, and with a header it gets 2, so
        // divider ids shift when the header appears or disappears.
        DividerEpoxyModel_()
            .id(modelCountBuiltSoFar)
            .background(ColorDrawable(ColorUtil.toColor(response.theme.backgroundColor)))
            .addTo(this)
      }
    }
  }
}
