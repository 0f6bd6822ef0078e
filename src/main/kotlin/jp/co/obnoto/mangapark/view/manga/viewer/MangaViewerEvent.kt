package jp.co.obnoto.mangapark.view.manga.viewer

import androidx.annotation.StringRes
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.Coin
import jp.co.obnoto.mangapark.data.model.BillingItem
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.MangaViewerRequest
import jp.co.obnoto.mangapark.data.model.MovieReward
import jp.co.obnoto.mangapark.data.model.ParkRequest
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.view.ViewerClosePopup

/** What the viewer's ViewModel asks its screen to do (one home for MangaViewerEvent and ViewerEvent). */
sealed class MangaViewerEvent {
    object ShowUi : MangaViewerEvent()
    object HideUi : MangaViewerEvent()
    object ShowLoading : MangaViewerEvent()
    object HideLoading : MangaViewerEvent()
    object Menu : MangaViewerEvent()
    object Option : MangaViewerEvent()
    object ChapterList : MangaViewerEvent()
    object Thumbnail : MangaViewerEvent()
    object OverlayDismiss : MangaViewerEvent()
    object PageJump : MangaViewerEvent()
    object Empty : MangaViewerEvent()
    object ViewDataReady : MangaViewerEvent()
    object ViewDataFinished : MangaViewerEvent()
    object CloseViewer : MangaViewerEvent()
    object RequestReview : MangaViewerEvent()
    object BookmarkAdded : MangaViewerEvent()
    object BookmarkChanged : MangaViewerEvent()
    object VoteDone : MangaViewerEvent()
    object MovieRewarded : MangaViewerEvent()
    data class ShowToast(@StringRes val message: Int) : MangaViewerEvent()
    data class PageSelected(val index: Int) : MangaViewerEvent()
    data class PageCount(val count: Int) : MangaViewerEvent()
    data class Portrait(val page: Int) : MangaViewerEvent()
    data class Landscape(val page: Int) : MangaViewerEvent()
    data class Zoom(val scaleX: Float, val scaleY: Float) : MangaViewerEvent()
    data class TitleIndex(val titleId: Int) : MangaViewerEvent()
    data class Manga(val id: Int) : MangaViewerEvent()
    data class Comic(val id: Int) : MangaViewerEvent()
    data class Magazine(val id: Int) : MangaViewerEvent()
    data class Lab(val id: Int) : MangaViewerEvent()
    data class Genre(val id: Int, val titleGenre: TitleGenre) : MangaViewerEvent()
    data class Share1(val text: String) : MangaViewerEvent()
    data class Share2(val text: String) : MangaViewerEvent()
    data class Share3(val text: String) : MangaViewerEvent()
    data class Share4(val text: String) : MangaViewerEvent()
    data class Share5(val text: String) : MangaViewerEvent()
    data class EventOpen(val event: Event) : MangaViewerEvent()
    data class OpenPage(val request: MangaViewerRequest) : MangaViewerEvent()
    data class ClosePopup(val popup: ViewerClosePopup) : MangaViewerEvent()
    data class ClosePopupChallenge(val popup: ViewerClosePopup) : MangaViewerEvent()
    data class MovieRewardResult(val coin: Coin, val isError: Boolean) : MangaViewerEvent()
    data class Error(val error: ApiError, val request: ParkRequest) : MangaViewerEvent()

    /** A paid chapter: the screen asks to confirm spending [coin] before it opens. */
    data class ChapterOpen(
        val chapter: Chapter,
        val coin: Coin,
        val reward: MovieReward?,
        val titleGenre: TitleGenre,
        val billingItem: BillingItem?
    ) : MangaViewerEvent()
}
