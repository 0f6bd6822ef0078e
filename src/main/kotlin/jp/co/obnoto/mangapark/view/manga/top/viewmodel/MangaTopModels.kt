/*
 * Defines the Epoxy models for the manga top list, one kind per section. Each model takes its
 * section data in its constructor and offers fluent setters that store click lambdas and return
 * the model, so a controller can chain them before adding the model. Most subclasses only pass
 * those lambdas into fields of a shared base view model and name their layout and holder.
 * BannerModel and BigCarouselModel bind their own views: the first loads one image, and the second
 * builds a nested controller for its events.
 */
package jp.co.obnoto.mangapark.view.manga.top.viewmodel

import android.view.View
import android.view.ViewParent
import android.widget.ImageView
import app.shared.entity.Gender
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.TypedEpoxyController
import com.bumptech.glide.Glide
import jp.co.obnoto.mangapark.R
import jp.co.obnoto.mangapark.data.model.CarouselSection
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.ChiramiseData
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.RankingData
import jp.co.obnoto.mangapark.data.model.StoreData
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.WideMultipleSection
import jp.co.obnoto.mangapark.feature.top.manga.section.BannerData
import jp.co.obnoto.mangapark.view.common.CarouselRecyclerView
import jp.co.obnoto.mangapark.data.model.GridListModel as GridListData

// The manga top's section models as MangaTopController builds them (ui/top/manga).

/** One event's image across the list; a tap hands the event on. */
open class BannerModel(private val banner: BannerData) : EpoxyModel<View>() {
    /**
     * Stays null until onEvent is called; a tap before then does nothing.
     */
    private var eventListener: ((Event) -> Unit)? = null

    fun onEvent(listener: (Event) -> Unit) = apply { eventListener = listener }

    override fun getDefaultLayout() = R.layout.banner

    override fun bind(view: View) {
        val image = view.findViewById<ImageView>(R.id.banner_img_button)
        // The request is tied to the image view, so when a recycled view binds again, its earlier
        // request is replaced.
        Glide.with(image).load(banner.event.imgUrl).into(image)
        // The listener is read when the tap happens, not at bind time, so a listener set after
        // binding still fires.
        view.setOnClickListener { eventListener?.invoke(banner.event) }
    }
}

/**
 * Binds exactly as BannerModel does; only the class differs.
 */
class StoreBannerModel(banner: BannerData) : BannerModel(banner)

/** The auto-scrolling carousel of event banners at the top. */
class BigCarouselModel(private val carousel: CarouselSection) : EpoxyModel<CarouselRecyclerView>() {
    private var eventListener: ((Event) -> Unit)? = null
    private var attachListener: ((CarouselRecyclerView) -> Unit)? = null

    fun onEvent(listener: (Event) -> Unit) = apply { eventListener = listener }
    fun onAttach(listener: (CarouselRecyclerView) -> Unit) = apply { attachListener = listener }

    override fun getDefaultLayout() = R.layout.big_carousel

    override fun bind(view: CarouselRecyclerView) {
        // A new inner controller is made on every bind, so the carousel's adapter is replaced each
        // time this row binds.
        val controller = object : TypedEpoxyController<List<Event>>() {
            // Each event becomes a SmallCarouselModel whose id is built from its eventCode, so two
            // events with the same code get the same id.
            override fun buildModels(data: List<Event>) = data.forEach { event ->
                jp.co.obnoto.mangapark.SmallCarouselModel()
                    .id("bigCarousel: ${event.eventCode}")
                    .event(event)
                    .onClickListener { eventListener?.invoke(event) }
                    .addTo(this)
            }
        }
        view.adapter = controller.adapter
        controller.setData(carousel.list)
        // Called last, once the adapter already holds the events, so the listener receives a
        // carousel that is filled.
        attachListener?.invoke(view)
    }
}

class SmallCarouselModel(carousel: CarouselSection) : SmallCarouselViewModel(carousel) {
    /**
     * Routes the listener into the base class's onImageClick.
     */
    fun onEvent(listener: (Event) -> Unit) = apply { onImageClick = listener }

    override fun getDefaultLayout() = R.layout.small_carousel
    override fun createNewHolder(parent: ViewParent) = SmallCarouselHolder()
}

class GridListModel(gridList: GridListData) : GridListViewModel(gridList) {
    fun onEvent(listener: (Event) -> Unit) = apply { eventClickListener = listener }
    /**
     * A title tap is reported as its genre and its id.
     */
    fun onTitleClick(listener: (TitleGenre, Int) -> Unit) = apply { imageClickListener = listener }

    override fun getDefaultLayout() = R.layout.grid_list
    override fun createNewHolder(parent: ViewParent) = GridListHolder()
}

open class WideMultiModel(multi: WideMultipleSection) : WideMultipleViewModel(multi) {
    fun onEvent(listener: (Event) -> Unit) = apply { onItemClick = listener }
    /**
     * The base callback may give a null id. Such taps are dropped, so only non-null ids reach the
     * listener.
     */
    fun onTitleClick(listener: (TitleGenre, Int) -> Unit) = apply {
        onTitleClick = { genre, id -> id?.let { listener(genre, it) } }
    }

    override fun getDefaultLayout() = R.layout.wide_multi
    override fun createNewHolder(parent: ViewParent) = WideMultipleHolder()
}

/** A wide title list of one row: the wide carousel's look. */
class WideSingleModel(single: WideMultipleSection) : WideMultiModel(single)

class RankingModel(ranking: RankingData) : RankingViewModel(ranking) {
    /**
     * Ranking item taps report a Gender, and image taps report a genre and an id.
     */
    fun onRankingItemClick(listener: (Gender) -> Unit) = apply { genderListener = listener }
    fun onGenreClick(listener: (TitleGenre, Int) -> Unit) = apply { imageClickListener = listener }

    override fun getDefaultLayout() = R.layout.ranking
    override fun createNewHolder(parent: ViewParent) = RankingHolder()
}

class ChiramiseModel(chiramise: ChiramiseData) : ChiramiseViewModel(chiramise) {
    fun onGenreClick(listener: (TitleGenre, Int) -> Unit) = apply { imageClickListener = listener }

    override fun getDefaultLayout() = R.layout.chiramise
    override fun createNewHolder(parent: ViewParent) = ChiramiseHolder()
}

class StoreModel(store: StoreData) : StoreViewModel(store) {
    /**
     * onMoreClick fills the base onActionClick, and onChapterClick fills the base property of the
     * same name.
     */
    fun onMoreClick(listener: () -> Unit) = apply { onActionClick = listener }
    fun onChapterClick(listener: (Chapter) -> Unit) = apply { onChapterClick = listener }

    override fun getDefaultLayout() = R.layout.store
    override fun createNewHolder(parent: ViewParent) = StoreHolder()
}
