/*
 * Four Epoxy models for the page shown after a chapter's last page. Each model keeps its click
 * listeners in nullable fields. Chained setters fill those fields, and the click handlers read
 * them when a tap happens, so a model built without a listener still shows its buttons but ignores
 * taps. equals and hashCode cover only constructor values, and Epoxy's diffing uses them to decide
 * whether to bind again. AdsModel is different: it shows a view the helper owns and moves that
 * view into whichever slot is bound.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.chapter.model

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.view.common.MoPubNativeAdHelper

/** The end page's vote button with the chapter's count, and the favourites button (add, or remove once added). */
class IineButtonModel(
    private val myVote: Boolean,
    private val totalVoteCount: Int,
    private val chapterId: Int,
    private val isBookmarked: Boolean = false
) : EpoxyModel<View>() {
    /**
     * Receives the chapter id on a vote tap; while unset, the tap does nothing.
     */
    private var vote: ((Int) -> Unit)? = null
    private var favorite: (() -> Unit)? = null

    /**
     * Returns this model's own type so the setters below can be chained after id.
     */
    override fun id(key: CharSequence?): IineButtonModel = apply { super.id(key) }
    fun onIineButtonClick(listener: (Int) -> Unit) = apply { vote = listener }
    /**
     * Forwards to onIineButtonClick under a second name; both fill the same field, so the last
     * call wins.
     */
    fun onVoteClick(listener: (Int) -> Unit) = onIineButtonClick(listener)
    fun onAddFavoriteClick(listener: () -> Unit) = apply { favorite = listener }
    override fun getDefaultLayout() = R.layout.item_end_page_iine

    // Epoxy rebinds a model that differs: a new vote count is such a change.
    override fun equals(other: Any?) = other is IineButtonModel && super.equals(other) &&
        other.myVote == myVote && other.totalVoteCount == totalVoteCount && other.chapterId == chapterId &&
        other.isBookmarked == isBookmarked
    /**
     * Every value hashed here is also compared in equals, so equal models always hash alike.
     */
    override fun hashCode() = 31 * (31 * super.hashCode() + totalVoteCount) + chapterId + if (isBookmarked) 1 else 0

    override fun bind(view: View) {
        view.findViewById<Button>(R.id.end_vote).apply {
            // The count is passed as the format argument of the viewer_vote string.
            text = context.getString(R.string.viewer_vote, totalVoteCount)
            // After the reader has voted, the button stays disabled, so this button can't send a
            // second vote.
            isEnabled = !myVote
            setOnClickListener { vote?.invoke(chapterId) }
        }
        view.findViewById<Button>(R.id.end_bookmark).apply {
            // The label flips with isBookmarked, while one listener serves both adding and
            // removing.
            setText(if (isBookmarked) R.string.viewer_bookmark_remove else R.string.viewer_bookmark_add)
            setOnClickListener { favorite?.invoke() }
        }
    }
}

/** The next chapter's button; a paid next chapter also offers reading it free (reward ad) or buying it. */
class NextChapterButtonModel(
    private val nextChapter: Chapter?,
    private val nextIsFree: Boolean,
    private val nextChapterTarget: String,
    private val leadingPageNumber: Int
) : EpoxyModel<View>() {
    /**
     * Receives the next chapter itself rather than its id.
     */
    private var next: ((Chapter) -> Unit)? = null
    private var freeRental: (() -> Unit)? = null
    private var purchaseRental: (() -> Unit)? = null

    override fun id(key: CharSequence?): NextChapterButtonModel = apply { super.id(key) }
    fun onNextButtonClick(listener: (Chapter) -> Unit) = apply { next = listener }
    fun onShowFreeRentalClick(listener: () -> Unit) = apply { freeRental = listener }
    fun onShowPurchaseRentalClick(listener: () -> Unit) = apply { purchaseRental = listener }
    /**
     * These three forward to the setters above under other names; because each pair fills one
     * field, whichever is called last wins.
     */
    fun onNextChapterClick(listener: (Chapter) -> Unit) = onNextButtonClick(listener)
    fun onSecondaryClick(listener: () -> Unit) = onShowFreeRentalClick(listener)
    fun onTertiaryClick(listener: () -> Unit) = onShowPurchaseRentalClick(listener)
    override fun getDefaultLayout() = R.layout.item_end_page_next

    override fun equals(other: Any?) = other is NextChapterButtonModel && super.equals(other) &&
        other.nextChapter?.id == nextChapter?.id && other.nextIsFree == nextIsFree
    override fun hashCode() = 31 * super.hashCode() + (nextChapter?.id ?: 0)

    override fun bind(view: View) {
        // Copied into a local so the null checks below smart-cast it.
        val chapter = nextChapter
        view.findViewById<Button>(R.id.end_next).apply {
            // With no next chapter the button is gone, and its text holds an empty name.
            visibility = if (chapter != null) View.VISIBLE else View.GONE
            text = context.getString(R.string.viewer_next_chapter, chapter?.name.orEmpty())
            setOnClickListener { chapter?.let { next?.invoke(it) } }
        }
        // Both rental buttons share this visibility. A next chapter with nextIsFree false shows
        // next, free rental and purchase. With nextIsFree true only next shows, and with no next
        // chapter none do.
        val rental = if (chapter != null && !nextIsFree) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.end_free_rental).apply {
            visibility = rental
            setOnClickListener { freeRental?.invoke() }
        }
        view.findViewById<View>(R.id.end_purchase_rental).apply {
            visibility = rental
            setOnClickListener { purchaseRental?.invoke() }
        }
    }
}

/** Titles recommended after the chapter, one row each; a tap opens the title. */
class RecommendTitlesModel(private val rowCount: Int, private val titleIndices: List<TitleIndex>) : EpoxyModel<View>() {
    private var click: ((Int, TitleGenre) -> Unit)? = null

    override fun id(key: CharSequence?): RecommendTitlesModel = apply { super.id(key) }
    fun onItemClick(listener: (Int, TitleGenre) -> Unit) = apply { click = listener }
    override fun getDefaultLayout() = R.layout.item_end_page_recommend

    override fun equals(other: Any?) = other is RecommendTitlesModel && super.equals(other) &&
        other.rowCount == rowCount && other.titleIndices == titleIndices
    override fun hashCode() = 31 * super.hashCode() + titleIndices.hashCode()

    override fun bind(view: View) {
        // The layout's root must be a LinearLayout, or this cast throws.
        val rows = view as LinearLayout
        // Epoxy reuses views, so rows left from an earlier bind are removed before new ones are
        // added.
        rows.removeAllViews()
        rows.visibility = if (rowCount > 0) View.VISIBLE else View.GONE
        // Shows at most rowCount rows: rowCount 3 with 5 titles gives 3 rows, and with 2 titles
        // gives 2. A rowCount of 0 hides the list, and a negative rowCount makes take throw.
        titleIndices.take(rowCount).forEach { title ->
            rows.addView(TextView(view.context).apply {
                text = title.name
                // Padding values are in pixels.
                setPadding(0, 16, 0, 16)
                setOnClickListener { click?.invoke(title.id, title.genre) }
            }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}

/** The end page's ad slot: the helper's loaded ad, or nothing when the network had none. */
class AdsModel(private val helper: MoPubNativeAdHelper) : EpoxyModel<View>() {
    override fun id(key: CharSequence?): AdsModel = apply { super.id(key) }
    override fun getDefaultLayout() = R.layout.item_end_page_ads

    override fun bind(view: View) {
        val slot = view as ViewGroup
        // Cleared first so a reused slot never keeps an older ad.
        slot.removeAllViews()
        val ad = helper.adView
        slot.visibility = if (ad != null) View.VISIBLE else View.GONE
        if (ad != null) {
            (ad.parent as? ViewGroup)?.removeView(ad)
            slot.addView(ad)
        }
    }
}
