/*
 * Collects every command the viewer's ViewModel emits into one sealed hierarchy, so a receiver's
 * when can match each case by its type. Commands without data are objects; commands that carry
 * ids, text, string resources or models are data classes. ViewerPagesFragment acts on only some of
 * the page cases and sends the rest to else. Data classes compare by value, so two emissions with
 * equal fields are equal.
 */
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

/**
 * What the viewer's ViewModel asks its screen to do (one home for MangaViewerEvent and
 * ViewerEvent): the Activity's cases (named by MangaViewerActivity) and the pages' cases (read by
 * the viewer fragments).
 */
sealed class MangaViewerEvent {
    // The Activity's cases
    object ShowHorizontalViewer : MangaViewerEvent()
    object ShowVerticalViewer : MangaViewerEvent()
    data class ShowErrorMessage(val message: String) : MangaViewerEvent()
    /**
     * ShowErrorRes and ShowToast carry a string resource id, not text, and the receiver resolves
     * it.
     */
    data class ShowErrorRes(@StringRes val message: Int) : MangaViewerEvent()
    data class ShowToast(@StringRes val message: Int) : MangaViewerEvent()
    object HideSystemUi : MangaViewerEvent()
    object ShowSystemUi : MangaViewerEvent()
    object ExitFullscreen : MangaViewerEvent()
    object ShowSakiyomiHelp : MangaViewerEvent()
    object ShowPremiumHelp : MangaViewerEvent()
    data class ShowInfo(val message: String) : MangaViewerEvent()
    data class ShowAlert(val message: String) : MangaViewerEvent()
    data class ShowNotice(val message: String) : MangaViewerEvent()
    data class ShowMessage(val message: String) : MangaViewerEvent()
    /**
     * autoChargeStatus is false when the caller leaves it out.
     */
    data class ShowCoinNotice(val coinAmount: Coin, val autoChargeStatus: Boolean = false) : MangaViewerEvent()

    /**
     * A paid chapter: the screen asks to confirm spending coins before it opens (CommonDialogs):
     * [data] the chapter, [popupCleaner] the reader's coins, [title] the movie reward offered,
     * [id] the chapter's genre, [type] the coin item on sale.
     */
    data class ShowConfirmDialog(
        val data: Chapter,
        val popupCleaner: Coin,
        val title: MovieReward?,
        val id: TitleGenre,
        val type: BillingItem?
    ) : MangaViewerEvent()
    object ShowMenu : MangaViewerEvent()
    object HideMenu : MangaViewerEvent()

    /** A failed call: the dialog offers to repeat [request]. */
    data class ShowParkDialog(val error: ApiError, val request: ParkRequest) : MangaViewerEvent() {
        /**
         * Built anew on each read from the error's title and message.
         */
        val dialogContent: DialogContent get() = DialogContent(error.title, error.message)
    }
    object LockLandscape : MangaViewerEvent()
    object LockPortrait : MangaViewerEvent()
    object ShowMovieReward : MangaViewerEvent()
    data class ShowReadEnd(val popup: ViewerClosePopup) : MangaViewerEvent()
    data class ShowChallengeAchievement(val popup: ViewerClosePopup) : MangaViewerEvent()
    object ShowInAppReview : MangaViewerEvent()
    data class ShowViewer(val viewerRequest: MangaViewerRequest) : MangaViewerEvent()
    /** The title's comments ([commentRequest] is the title id). */
    data class ShowComments(val commentRequest: Int) : MangaViewerEvent()
    object CloseViewer : MangaViewerEvent()
    data class ShowTitleDetail(val nextTitleId: Int) : MangaViewerEvent()
    data class ShowTitleList(val titleId: Int, val titleGenre: TitleGenre) : MangaViewerEvent()
    data class ShowVolumeDetail(val volumeId: Int) : MangaViewerEvent()
    data class ShowLabDetail(val labId: Int) : MangaViewerEvent()
    data class ShowExternalUrl(val url: String) : MangaViewerEvent()
    data class ShowIssueDetail(val id: Int) : MangaViewerEvent()
    object ShowRegistration : MangaViewerEvent()
    data class ShowInquiry(val url: String) : MangaViewerEvent()
    data class ShowRoute(val url: String) : MangaViewerEvent()
    object ShowSkyflag : MangaViewerEvent()

    // The pages' cases
    object ShowLoading : MangaViewerEvent()
    object HideLoading : MangaViewerEvent()
    /**
     * Menu, Option, ChapterList, Thumbnail, OverlayDismiss and ViewDataReady do nothing in
     * ViewerPagesFragment; its else branch takes them.
     */
    object Menu : MangaViewerEvent()
    object Option : MangaViewerEvent()
    object ChapterList : MangaViewerEvent()
    object Thumbnail : MangaViewerEvent()
    object OverlayDismiss : MangaViewerEvent()
    /**
     * PageJump toggles the seek bar between visible and gone in the pages fragment.
     */
    object PageJump : MangaViewerEvent()
    /**
     * Empty makes the pages fragment call onSwipeClose.
     */
    object Empty : MangaViewerEvent()
    object ViewDataReady : MangaViewerEvent()
    object ViewDataFinished : MangaViewerEvent()
    /**
     * BookmarkAdded shows the end page as bookmarked and BookmarkChanged shows it as not
     * bookmarked; only chapter and lab controllers react.
     */
    object BookmarkAdded : MangaViewerEvent()
    object BookmarkChanged : MangaViewerEvent()
    /**
     * VoteDone raises the vote count on chapter and lab controllers; other kinds ignore it.
     */
    object VoteDone : MangaViewerEvent()
    object MovieRewarded : MangaViewerEvent()
    /**
     * PageSelected makes the pages fragment smooth-scroll to index, and PageCount sets the count
     * shown without moving the cursor.
     */
    data class PageSelected(val index: Int) : MangaViewerEvent()
    data class PageCount(val count: Int) : MangaViewerEvent()
    /**
     * Portrait and Landscape rebuild the pages for that orientation and scroll to page, but only
     * once view data is loaded.
     */
    data class Portrait(val page: Int) : MangaViewerEvent()
    data class Landscape(val page: Int) : MangaViewerEvent()
    data class Zoom(val scaleX: Float, val scaleY: Float) : MangaViewerEvent()
    data class Manga(val id: Int) : MangaViewerEvent()
    data class Comic(val id: Int) : MangaViewerEvent()
    data class Magazine(val id: Int) : MangaViewerEvent()
    data class Lab(val id: Int) : MangaViewerEvent()
    data class Genre(val id: Int, val titleGenre: TitleGenre) : MangaViewerEvent()
    /**
     * All five share cases act the same in the pages fragment: each opens a chooser for a
     * plain-text send of text.
     */
    data class Share1(val text: String) : MangaViewerEvent()
    data class Share2(val text: String) : MangaViewerEvent()
    data class Share3(val text: String) : MangaViewerEvent()
    data class Share4(val text: String) : MangaViewerEvent()
    data class Share5(val text: String) : MangaViewerEvent()
    data class EventOpen(val event: Event) : MangaViewerEvent()

    /**
     * Both fields are nullable, so a dialog built from this may lack a title or body.
     */
    data class DialogContent(val title: String?, val content: String?)
}
