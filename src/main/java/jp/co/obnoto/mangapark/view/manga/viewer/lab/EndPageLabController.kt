/*
 * Builds the end-of-chapter page for the lab viewer as one Epoxy model list. The order is header,
 * vote button, next-chapter button, ad, recommended titles, share row and a bottom spacer. The
 * vote count and bookmark flag start from the lab view data and are then kept locally.
 * increaseVoteCount and setBookmarked change those copies and request a rebuild, so the page
 * updates without new view data. Most clicks are forwarded to the viewer view model.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.lab

import com.airbnb.epoxy.EpoxyController
import jp.co.obnoto.mangapark.EndPageButtonModel
import jp.co.obnoto.mangapark.EndPageHeaderModel
import jp.co.obnoto.mangapark.SpaceModel
import jp.co.obnoto.mangapark.data.model.view.ViewerViewData
import jp.co.obnoto.mangapark.view.common.MoPubNativeAdHelper
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerViewModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.AdsModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.IineButtonModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.NextChapterButtonModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.RecommendTitlesModel
import timber.log.Timber

class EndPageLabController(
    private val viewModel: MangaViewerViewModel,
    private val labViewerViewData: ViewerViewData.Lab,
    private val endPagePortMoPubNativeAdHelper: MoPubNativeAdHelper
) : EpoxyController() {

  /**
   * These copies let the page change after creation; myVote is only read here, while the other two
   * are changed by the public methods below.
   */
  private var myVote = labViewerViewData.myVote
  private var totalVoteCount = labViewerViewData.totalVoteCount
  private var isBookmarked = labViewerViewData.titleIndex.bookmarking

  private fun addSpace(height: Int = 16) {
    SpaceModel().apply {
      // The id is the number of models already built, so the single trailing spacer gets id 6
      // after the six models before it.
      id(modelCountBuiltSoFar)
      spaceWidth(0)
      spaceHeight(height)
    }.addTo(this)
  }

  override fun buildModels() {
    // ヘッダ
    EndPageHeaderModel().apply {
      id("endPageIineButtonDescription")
    }.addTo(this)

    // いいね！
    IineButtonModel(myVote, totalVoteCount, labViewerViewData.currentChapter?.id ?: 0, isBookmarked).apply {
      id("iineButtonView")
      onVoteClick { viewModel.onVoteRequested(it) }
      onAddFavoriteClick { viewModel.addBookmarkRequest(labViewerViewData.titleIndex.id, isBookmarked) }
    }.addTo(this)

    // 次話、次回へボタン
    NextChapterButtonModel(
        labViewerViewData.nextChapter,
        labViewerViewData.nextIsFree,
        labViewerViewData.nextChapterTarget,
        labViewerViewData.leadingPageNumber
    ).apply {
      id("endPageNextChapterButtonView")
      onNextChapterClick { viewModel.onChapterSelected(it) }
      // Secondary and tertiary actions are wired to do nothing.
      onSecondaryClick { }
      onTertiaryClick { }
    }.addTo(this)

    // 広告
    AdsModel(endPagePortMoPubNativeAdHelper).apply {
      id("endPageAdsView")
    }.addTo(this)

    // おすすめの作品
    RecommendTitlesModel(
        labViewerViewData.recommendTitles.size,
        labViewerViewData.recommendTitles
    ).apply {
      id("endPageLabRecommendTitlesView")
      onItemClick { titleId, titleGenre -> viewModel.onTitleSelected(titleId, titleGenre) }
    }.addTo(this)
    // シェア いいね！ お気に入り 一覧へ TOPへ
    EndPageButtonModel().apply {
      id("endPageShare")
      shareUrl(labViewerViewData.shareUrl)
      onShareClick { viewModel.shareToFirstSns() }
      // Liking only sends a vote when a current chapter exists.
      onLikeClick { labViewerViewData.currentChapter?.let { viewModel.onVoteRequested(it.id) } }
      onFavoriteClick { viewModel.onAddFavoriteClick() }
      onListClick { viewModel.showTitleList() }
      onTopClick { viewModel.onHomeClick() }
    }.addTo(this)

    // Adds 158 units of blank space after the button row.
    addSpace(158)
  }

  fun increaseVoteCount() {
    Timber.d("updateTotalVoteCount")

    // Only the local total changes; the rebuild shows the new count in the vote button.
    totalVoteCount += 1

    requestModelBuild()
  }

  fun setBookmarked(bookmarked: Boolean) {
    isBookmarked = bookmarked
    requestModelBuild()
  }
}
