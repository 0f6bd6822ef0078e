/*
 * Epoxy list item for the comic viewer's end page, which fills a single layout by showing one of
 * four states for the chapter just read, followed by an optional list of volumes or issues from
 * the same series. `bind` first stores views and the context in lateinit fields, then sizes the
 * sections, then picks a state branch, and the private helpers read those fields. The helpers
 * therefore only work after `bind` has started on a holder. The same-series list is filled by an
 * inner controller that builds one child model per chapter.
 */
package jp.co.obnoto.mangapark.view.manga.viewer.comic.viewmodel

import android.content.Context
import android.view.View
import android.view.ViewParent
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams

import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.epoxy.TypedEpoxyController

import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.ColumnCalculator
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.databinding.ItemEndPageComicBinding
import jp.co.obnoto.mangapark.shared.util.DimenConverter
import jp.co.obnoto.mangapark.util.ActivityBindings.ImageLoader
import jp.co.obnoto.mangapark.util.ActivityBindings.StringUtil
import jp.co.obnoto.mangapark.util.ActivityBindings.ViewUtils
import jp.co.obnoto.mangapark.util.ColorUtil
import jp.co.obnoto.mangapark.util.DeviceUtils
import jp.co.obnoto.mangapark.util.ScreenUtils
import jp.co.obnoto.mangapark.ChapterItemModel_
import timber.log.Timber

/**
 * `rentalMangaTitle` drives the recommend section in every branch that shows it, while the
 * nullable `index` is used only by the same-series section's click handler.
 */
class EndPageComicViewModel(
    val rentalMangaTitle: TitleIndex,
    val thisChapter: Chapter,
    val nextChapter: Chapter?,
    val isPurchased: Boolean,
    val isComplete: Boolean,
    val sameSeriesVolumeIssueList: List<Chapter>,
    val index: TitleIndex?
) : EpoxyModelWithHolder<EndPageComicViewModel.Holder>() {

    /**
     * Click callbacks are called with `?.invoke`, so while one is null, clicking its view does
     * nothing.
     */
    var onChapterClick: ((Chapter) -> Unit)? = null
    var onRecommendClick: ((Int) -> Unit)? = null
    var onNextChapterClick: ((Chapter) -> Unit)? = null
    var onSameSeriesClick: ((Int, TitleGenre) -> Unit)? = null
    var onSameSeriesVolumeIssueClick: ((TitleGenre, Int) -> Unit)? = null

    /**
     * Every `bind` call reassigns these fields, so they always point at the holder bound most
     * recently. Reading one before the first `bind` throws `UninitializedPropertyAccessException`.
     */
    private lateinit var context: Context
    private lateinit var nextChapterButton: CardView
    private lateinit var noNextChapter: RelativeLayout
    private lateinit var noNextChapterMsg: TextView
    private lateinit var thumbnail: ImageView

    override fun getDefaultLayout() = R.layout.item_end_page_comic

    override fun createNewHolder(parent: ViewParent) = Holder()

    /**
     * Overridden to return this model's own type, so chained builder calls still allow this
     * class's members.
     */
    override fun id(key: CharSequence?): EndPageComicViewModel = apply { super.id(key) }

    override fun bind(holder: Holder) {
        Timber.d("bind")
        holder.binding.root.apply {
            // The context comes from the bound root view, and `getString`, `ContextCompat` and the
            // inner controller all use it later.
            this@EndPageComicViewModel.context = this.context

            // `nextChapterButton` is the same card that `bindPurchaseChapter` reaches through the
            // binding, so both branches attach their click listener to one view.
            nextChapterButton = holder.binding.nextCaptionInclude.nextCaptionButtonWrapperCard
            noNextChapter = holder.binding.nextCaptionInclude.noNextChapterRelative
            noNextChapterMsg = holder.binding.nextCaptionInclude.noNextChapterText

            thumbnail = holder.binding.thumbnailImage

            bindSizes(holder.binding)

            // `showCaption` is reset on each bind, and only `bindNextCaption` sets it back to
            // true, so a reused holder does not keep a caption from an earlier state.
            holder.binding.showCaption = false

            // The branches are checked in priority order, so purchase wins over everything else.
            // For example, with `isPurchased` true and a non-null `nextChapter`, the purchase
            // branch runs and `nextChapter` is ignored.
            if (isPurchased) {
                bindPurchaseChapter(thisChapter, rentalMangaTitle, holder)
            } else if (nextChapter != null) {
                bindNextChapter(nextChapter, rentalMangaTitle, holder)
            } else if (isComplete) {
                bindComplete(holder)
            } else {
                bindNoNextVolume(thisChapter, rentalMangaTitle, holder)
            }

            // This runs after every branch, so the same-series list does not depend on which state
            // was chosen.
            bindSameSeries(holder)
        }
    }

    /**
     * Hides the button, update info and recommend section, and shows the message view. It makes
     * the thumbnail and name visible but does not load an image or set text in them.
     */
    private fun showComplete(holder: Holder) {
        ViewUtils.visible(thumbnail)
        ViewUtils.visible(holder.binding.name)
        ViewUtils.gone(nextChapterButton)
        ViewUtils.gone(holder.binding.updateInfoText)

        ViewUtils.gone(holder.binding.recommendLinear)

        ViewUtils.visible(noNextChapter)
        noNextChapterMsg.text = context.getString(R.string.this_comic_is_complete)
    }

    private fun bindComplete(holder: Holder) {
        showComplete(holder)
    }

    /**
     * Even when there is no next volume, the update info of the current chapter and the recommend
     * section are still bound.
     */
    private fun bindNoNextVolume(
        chapter: Chapter,
        index: TitleIndex,
        holder: Holder
    ) {
        ViewUtils.gone(thumbnail)
        ViewUtils.gone(nextChapterButton)
        ViewUtils.visible(noNextChapter)
        noNextChapterMsg.text = context.getString(R.string.no_next_volume_on_now)

        bindUpdateInfo(chapter, holder)
        bindRecommend(index, holder)
    }

    /**
     * For an available chapter, the purchase caption is shown. Otherwise the button text shows the
     * coin price, with its icon visible because `isNoBuy` is false.
     */
    private fun bindPurchaseChapter(
        chapter: Chapter,
        index: TitleIndex,
        holder: Holder
    ) {
        bindChapterName(chapter, holder)
        if (chapter.isAvailable) {
            bindNextCaption(holder.binding, chapter)
        } else {
            // For example, a `coinPrice` of 30 is passed as the string "30" into the
            // `purchase_coin` format.
            val captionText =
                context.getString(R.string.purchase_coin, chapter.coinPrice.toString())
            bindCaption(captionText, false, holder)
        }
        bindRecommend(index, holder)

        holder.binding.nextCaptionInclude.nextCaptionButtonWrapperCard.setOnClickListener { onChapterClick?.invoke(chapter) }
    }

    /**
     * When the chapter is not available, the text depends on `isRentalOpen`: the `read` string if
     * it is open, otherwise `purchase_next_volume`. In both cases the icon is hidden.
     */
    private fun bindNextChapter(
        chapter: Chapter,
        index: TitleIndex,
        holder: Holder
    ) {
        bindChapterName(chapter, holder)
        if (chapter.isAvailable) {
            bindNextCaption(holder.binding, chapter)
        } else {
            val text = if (chapter.isRentalOpen) {
                context.getString(R.string.read)
            } else {
                context.getString(R.string.purchase_next_volume)
            }
            bindCaption(text, true, holder)
        }
        bindRecommend(index, holder)

        nextChapterButton.setOnClickListener { onNextChapterClick?.invoke(chapter) }
    }

    private fun bindChapterName(
        chapter: Chapter,
        holder: Holder
    ) {
        ImageLoader.load(
            thumbnail,
            context,
            chapter.imageUrl
        )

        // The title and subtitle are joined with a single space.
        val text = "${chapter.title} ${chapter.subtitle}"
        holder.binding.name.text = text

        bindUpdateInfo(chapter, holder)
    }

    private fun bindUpdateInfo(chapter: Chapter, holder: Holder) {
        holder.binding.updateInfoText.apply {
            // `orEmpty` treats a null `updateInfo` the same as an empty one, which hides the view.
            if (!StringUtil.orEmpty(chapter.updateInfo).isEmpty()) {
                text = chapter.updateInfo

                // The notice icon is tinted with `colorPrimary` and placed at the start of the
                // text.
                val iconRes = jp.co.obnoto.mangapark.R.drawable.mangadetail_icon_notice

                val iconTintColor =
                    ContextCompat.getColor(this@EndPageComicViewModel.context, jp.co.obnoto.mangapark.R.color.colorPrimary)

                val icon = ColorUtil.ColorAlphaResolver.getTintedDrawable(iconRes, iconTintColor, this@EndPageComicViewModel.context)
                setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            } else {
                ViewUtils.gone(this)
            }
        }
    }

    // Each section is sized to the screen width.
    private fun bindSizes(binding: ItemEndPageComicBinding) {
        // All three sections get the same screen width, read from the root view's context.
        val width = ScreenUtils.getScreenWidth(binding.root.context)

        binding.nextCaptionInclude.root.updateLayoutParams {
            this.width = width
        }

        binding.sameSeriesVolumeIssueList.root.updateLayoutParams {
            this.width = width
        }

        binding.recommendLinear.updateLayoutParams {
            this.width = width
        }
    }

    /**
     * `isNoBuy` true hides the button icon and false shows it. The caption text is always
     * replaced.
     */
    private fun bindCaption(
        text: String,
        isNoBuy: Boolean,
        holder: Holder
    ) {
        val icon = holder.binding.nextCaptionInclude.nextCaptionButtonImage
        val caption = holder.binding.nextCaptionInclude.nextCaptionButtonText
        caption.text = text

        icon.visibility = if (isNoBuy) View.GONE else View.VISIBLE
    }

    /**
     * The purchase include's click always calls `onNextChapterClick`, including when this is
     * reached from `bindPurchaseChapter`.
     */
    private fun bindNextCaption(binding: ItemEndPageComicBinding, chapter: Chapter) {
        binding.showCaption = true
        binding.purchaseInclude.apply {
            coinPrice = chapter.coinPrice
            infoText = chapter.purchaseInfo.text
            iconRes = chapter.purchaseInfo.iconRes

            setOnClickListener {
                onNextChapterClick?.invoke(chapter)
            }
        }
    }

    private fun bindRecommend(
        index: TitleIndex,
        holder: Holder
    ) {
        // A null or empty `pr` hides the whole recommend section and skips the image load and
        // click setup.
        if (StringUtil.orEmpty(index.pr).isEmpty()) {
            ViewUtils.gone(holder.binding.recommendLinear)
            return
        }

        // Inside this `apply`, `context` resolves to the ImageView's own context because the
        // lambda receiver comes before the outer class's property.
        holder.binding.recommendThumbnailImage.apply {
            ImageLoader.load(
                this,
                context,
                index.thumbnailUrl
            )

            setOnClickListener {
                onRecommendClick?.invoke(index.id)
            }
        }
    }

    private fun bindSameSeries(holder: Holder) {
        // When the list is empty the method returns before touching the section, so its `isShown`
        // stays whatever the layout or an earlier bind left it.
        if (sameSeriesVolumeIssueList.isEmpty()) {
            return
        }

        val same = holder.binding.sameSeriesVolumeIssueList.apply {
            isShown = true

            setOnClickListener {
                // The section click fires only when `index` is non-null, and passes its id and
                // genre.
                index?.let { onSameSeriesClick?.invoke(it.id, it.genre) }
            }
        }
        // A new controller is created on every bind, and `setData` triggers `buildModels` with the
        // list.
        val controller = SameSeriesVolumeIssueController()
        same.recyclerView.setController(controller)

        controller.setData(sameSeriesVolumeIssueList)
    }

    inner class SameSeriesVolumeIssueController :
        TypedEpoxyController<List<Chapter>>() {

        /**
         * When the data is null, no models are added.
         */
        override fun buildModels(data: List<Chapter>?) {
            val list = data ?: return

            // The column count is computed once per build from the screen width and the fixed
            // arguments shown. It is then shared by every item, together with the height derived
            // from it. This uses the outer model's `context`, so it needs `bind` to have run.
            val columns = ColumnCalculator.calculate(
                ScreenUtils.getScreenWidth(context),
                DimenConverter.dpToPx(13),
                DimenConverter.dpToPx(13),
                DimenConverter.dpToPx(5),
                3
            )
            val height = ColumnCalculator.calculateHeight(columns)
            val placeholder =
                DeviceUtils.createPlaceholder(
                    context
                )

            // Each chapter becomes one child model, keyed by the chapter id. For example, a
            // chapter with `volumeIssue` 12 gets the title "volumeIssue: 12", and a click passes
            // its genre and 12. Ownership is taken from `isAvailable`.
            list.forEach { item ->
                ChapterItemModel_()
                    .id(item.id)
                    .title("volumeIssue: ${item.volumeIssue}")
                    .subtitle(item.subtitle)
                    .onClick { _ -> onSameSeriesVolumeIssueClick?.invoke(item.genre, item.volumeIssue) }
                    .imageUrl(item.imageUrl)
                    .columns(columns)
                    .height(height)
                    .placeholder(placeholder)
                    .isOwned(item.isAvailable)
                    .addTo(this)
            }
        }
    }

    /**
     * `bindView` sets `binding` when the holder is created for a view, before `bind` reads it.
     */
    class Holder : EpoxyHolder() {
        lateinit var binding: ItemEndPageComicBinding

        override fun bindView(itemView: View) {
            binding = ItemEndPageComicBinding.bind(itemView)
        }
    }
}
