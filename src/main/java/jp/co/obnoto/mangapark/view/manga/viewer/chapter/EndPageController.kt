package jp.co.obnoto.mangapark.view.manga.viewer.chapter

import com.airbnb.epoxy.EpoxyController
import jp.co.obnoto.mangapark.EndPageButtonModel
import jp.co.obnoto.mangapark.EndPageHeaderModel
import jp.co.obnoto.mangapark.data.model.view.MangaViewData
import jp.co.obnoto.mangapark.view.common.MoPubNativeAdHelper
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerViewModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.AdsModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.IineButtonModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.NextChapterButtonModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.RecommendTitlesModel

/**
 * Builds the models for the chapter end page: header, like button, next chapter, recommendations,
 * ad and share buttons.
 */
class EndPageController(
    private val viewModel: MangaViewerViewModel,
    private val mangaViewerViewData: MangaViewData.ChapterViewData,
    private val moPubNativeAdHelper: MoPubNativeAdHelper
) : EpoxyController() {

    /**
     * These are copied once from the view data. Later changes live only in this controller and are
     * not written back.
     */
    private var myVote = mangaViewerViewData.myVote
    private var totalVoteCount: Int = mangaViewerViewData.totalVoteCount

    override fun buildModels() {

        EndPageHeaderModel()
            .id("endPageIineButtonDescription")
            .addTo(this)

        IineButtonModel(
            myVote = myVote,
            totalVoteCount = totalVoteCount,
            iineButtonItems = mangaViewerViewData.chapter.iineButtonType
        )
            .id("iineButtonView")
            .onIineButtonClick { viewModel.onIineClick(it) }
            .onAddFavoriteClick { viewModel.onAddFavoriteClick() }
            .addTo(this)

        NextChapterButtonModel(
            nextChapter = mangaViewerViewData.nextChapter,
            nextIsFree = mangaViewerViewData.nextIsFree,
            nextChapterTarget = mangaViewerViewData.nextChapterTarget,
            leadingPageNumber = mangaViewerViewData.leadingPageNumber
        )
            .id("nextChapterButtonView")
            .onNextButtonClick { viewModel.onNextChapterClick(it) }
            .onShowFreeRentalClick { viewModel.onShowFreeRentalClick() }
            .onShowPurchaseRentalClick { viewModel.onShowPurchaseRentalClick() }
            .addTo(this)

        // The number of rows always equals the number of recommended title entries.
        RecommendTitlesModel(
            rowCount = mangaViewerViewData.recommendTitles.size,
            titleIndices = mangaViewerViewData.recommendTitles
        )
            .id("recommendTitlesView")
            .onItemClick { titleId, titleGenre -> viewModel.onRecommendTitleClick(titleId, titleGenre) }
            .addTo(this)

        // Shows whatever the helper has loaded. The ad load itself is started by
        // ChapterViewerController.
        AdsModel(moPubNativeAdHelper)
            .id("endPageAdsView")
            .addTo(this)

        EndPageButtonModel()
            .id("endPageShare")
            .shareUrl(mangaViewerViewData.shareUrl)
            .onFacebookShare { viewModel.onFacebookShareClick() }
            .onTwitterShare { viewModel.onTwitterShareClick() }
            .onMessageShare { viewModel.onMessageShareClick() }
            .onEmailShare { viewModel.onEmailShareClick() }
            .onLineShare { viewModel.onLineShareClick() }
            .onIineShare { viewModel.onAddFavoriteClick() }
            .addTo(this)
    }

    /**
     * Adds one to the local total only and rebuilds the models. myVote is left unchanged, so the
     * count goes from 10 to 11 while the own-vote state stays the same.
     */
    fun increaseVoteCount() {
        n.a.a.a("updateTotalVoteCount")
        totalVoteCount += 1
        requestModelBuild()
    }
}
