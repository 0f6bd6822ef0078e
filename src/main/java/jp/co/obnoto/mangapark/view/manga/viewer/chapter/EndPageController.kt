/*
 * Builds the chapter end page as a fixed column: header, vote and bookmark button, next chapter
 * button, recommended titles, native ad, then share buttons. The vote count and bookmark flag are
 * copied from ViewerViewData once, when the controller is constructed. After that, only
 * increaseVoteCount and setBookmarked change them, and each calls requestModelBuild so buildModels
 * redraws with the new values. All taps go to MangaViewerViewModel.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.chapter

import com.airbnb.epoxy.EpoxyController
import jp.co.obnoto.mangapark.EndPageButtonModel
import jp.co.obnoto.mangapark.EndPageHeaderModel
import jp.co.obnoto.mangapark.data.model.view.ViewerViewData
import jp.co.obnoto.mangapark.view.common.MoPubNativeAdHelper
import jp.co.obnoto.mangapark.view.manga.viewer.MangaViewerViewModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.AdsModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.IineButtonModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.NextChapterButtonModel
import jp.co.obnoto.mangapark.view.manga.viewer.chapter.model.RecommendTitlesModel
import timber.log.Timber

class EndPageController(
    private val viewModel: MangaViewerViewModel,
    private val mangaViewerViewData: ViewerViewData.Manga,
    private val moPubNativeAdHelper: MoPubNativeAdHelper
) : EpoxyController() {

    /**
     * The models read these copies, not the view data, so later changes must arrive through the
     * methods below.
     */
    private var myVote = mangaViewerViewData.myVote
    private var totalVoteCount: Int = mangaViewerViewData.totalVoteCount
    private var isBookmarked = mangaViewerViewData.titleIndex.bookmarking

    override fun buildModels() {

        EndPageHeaderModel()
            .id("endPageIineButtonDescription")
            .addTo(this)

        IineButtonModel(
            myVote = myVote,
            totalVoteCount = totalVoteCount,
            chapterId = mangaViewerViewData.currentChapter?.id ?: 0,
            isBookmarked = isBookmarked
        )
            .id("iineButtonView")
            .onIineButtonClick { viewModel.onVoteRequested(it) }
            .onAddFavoriteClick { viewModel.addBookmarkRequest(mangaViewerViewData.titleIndex.id, isBookmarked) }
            .addTo(this)

        NextChapterButtonModel(
            nextChapter = mangaViewerViewData.nextChapter,
            nextIsFree = mangaViewerViewData.nextIsFree,
            nextChapterTarget = mangaViewerViewData.nextChapterTarget,
            leadingPageNumber = mangaViewerViewData.leadingPageNumber
        )
            .id("nextChapterButtonView")
            .onNextButtonClick { viewModel.onChapterSelected(it) }
            .onShowFreeRentalClick { mangaViewerViewData.nextChapter?.let { viewModel.requestMovieReward(it.id) } }
            .onShowPurchaseRentalClick { viewModel.openNextChapter() }
            .addTo(this)

        RecommendTitlesModel(
            rowCount = mangaViewerViewData.recommendTitles.size,
            titleIndices = mangaViewerViewData.recommendTitles
        )
            .id("recommendTitlesView")
            .onItemClick { titleId, titleGenre -> viewModel.onTitleSelected(titleId, titleGenre) }
            .addTo(this)

        // Uses the helper given at construction; this controller never loads it.
        AdsModel(moPubNativeAdHelper)
            .id("endPageAdsView")
            .addTo(this)

        EndPageButtonModel()
            .id("endPageShare")
            .shareUrl(mangaViewerViewData.shareUrl)
            .onFacebookShare { viewModel.shareToFirstSns() }
            .onTwitterShare { viewModel.shareToSecondSns() }
            .onMessageShare { viewModel.shareToThirdSns() }
            .onEmailShare { viewModel.shareToFourthSns() }
            .onLineShare { viewModel.shareToFifthSns() }
            .onIineShare { viewModel.onAddFavoriteClick() }
            .addTo(this)
    }

    fun increaseVoteCount() {
        Timber.d("updateTotalVoteCount")
        // A local bump only, e.g. 41 becomes 42, with no check for a repeated vote.
        totalVoteCount += 1
        requestModelBuild()
    }

    /** The bookmark's state after the server answered: the button adds or removes it next. */
    fun setBookmarked(bookmarked: Boolean) {
        isBookmarked = bookmarked
        requestModelBuild()
    }
}
