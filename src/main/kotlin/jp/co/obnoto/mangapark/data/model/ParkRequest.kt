/*
 * Defines each repeatable back-end call as a serializable value, so it can travel in a dialog's
 * arguments and come back intact. Each subclass carries only the arguments its call needs. The
 * data classes compare by value, while the argument-less plain classes use identity, so two such
 * instances never compare equal. A field must be serializable, or marked @Transient, for the
 * request to survive that trip.
 */
package jp.co.obnoto.mangapark.data.model

import com.android.billingclient.api.Purchase
import java.io.Serializable
import proto.api.park.MovieReward
import proto.model.title.TitleCategory

/**
 * A call to the back end that a dialog can repeat: the error dialog carries it, and its retry
 * button hands it back to the screen that made it.
 */
sealed class ParkRequest : Serializable {
    /** Tells the back end how a rewarded movie ended. */
    data class DidFinishMovieRewardRequest(val status: MovieReward.MovieRewardStatus) : ParkRequest()

    /** Asks for the titles last read (the read log). */
    class GetIndexByLastReadRequest : ParkRequest()

    /** The viewer's calls: open a chapter of a genre, close it, vote, bookmark. */
    data class ShowMangaRequest(val chapterId: Int, val fromTutorial: Boolean, val isFree: Boolean) : ParkRequest()
    /**
     * This takes the same three arguments as ShowMangaRequest; only the subclass tells which
     * genre's chapter is opened.
     */
    data class ShowComicRequest(val chapterId: Int, val fromTutorial: Boolean, val isFree: Boolean) : ParkRequest()
    /**
     * This takes the same arguments as ShowMangaRequest, for a lab title's chapter.
     */
    data class ShowLabMangaRequest(val chapterId: Int, val fromTutorial: Boolean, val isFree: Boolean) : ParkRequest()
    /**
     * This takes the same arguments as ShowMangaRequest, for a magazine issue.
     */
    data class ShowMagazineRequest(val chapterId: Int, val fromTutorial: Boolean, val isFree: Boolean) : ParkRequest()
    /**
     * Carries the chapter being closed and the shouldVote flag, passed on as given.
     */
    data class ViewerCloseRequest(val chapterId: Int, val shouldVote: Boolean) : ParkRequest()
    /**
     * Takes a contentId rather than a chapter or title id.
     */
    data class VoteRequest(val contentId: Int) : ParkRequest()
    /**
     * Adding and deleting a bookmark take the same titleId and differ only by class.
     */
    data class AddBookmarkRequest(val titleId: Int) : ParkRequest()
    data class DeleteBookmarkRequest(val titleId: Int) : ParkRequest()

    /** The coin shop's calls: load the items, have the server credit a purchase, consume it in the store. */
    data class BillingGetItemsRequest(val reload: Boolean) : ParkRequest()
    data class BillingBillRequest(@Transient val purchase: Purchase) : ParkRequest()
    data class BillingConsumeRequest(@Transient val purchase: Purchase) : ParkRequest()

    /** The subscription list's calls: load it, have the server credit or restore a store subscription. */
    class GetSubscriptionItemsRequest : ParkRequest()
    /**
     * Carries the store subscription as its raw JSON and signature strings, which do serialize,
     * unlike the Purchase fields above.
     */
    data class BillSubscriptionRequest(val originalJson: String, val signature: String) : ParkRequest()
    /**
     * This request has no arguments; as a plain class, each instance differs from every other
     * under equals.
     */
    class RestoreSubscriptionRequest : ParkRequest()

    /** The search results' title lists: by genre (tag), by reader category, zenwa, new series. */
    data class GetIndexByTagRequest(val tag: Int, val sortType: SortType) : ParkRequest()
    /**
     * SortType, being an enum, serializes by name, so the chosen order survives the trip through
     * the dialog.
     */
    data class GetIndexByTargetRequest(val target: TitleCategory, val sortType: SortType) : ParkRequest()
    /**
     * Takes only the sort order.
     */
    data class GetZenkanAndEndIndexRequest(val sortType: SortType) : ParkRequest()
    /**
     * This request has no arguments; it compares by identity like the other plain classes.
     */
    class GetMangaIndexByPublished : ParkRequest()

    /** The purchased volumes and issues of a title. */
    data class GetPurchasedChapterByTitleRequest(val titleId: Int) : ParkRequest()
}
