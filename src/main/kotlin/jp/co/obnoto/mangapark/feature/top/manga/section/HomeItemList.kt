/*
 * Converts the TopSection protos of a HeaderViewData into HomeItem rows once, at construction, so
 * items is fixed afterwards. Each section's type decides which HomeItem field is filled. Events
 * become Event through toEvent, which matches their string fields to enum names with fallbacks.
 * Missing links and missing banner events become the shared EMPTY_EVENT.
 */
package jp.co.obnoto.mangapark.feature.top.manga.section

import api.proto.mangatop.TopEvent
import api.proto.mangatop.TopSection
import jp.co.obnoto.mangapark.data.model.CarouselSection
import jp.co.obnoto.mangapark.data.model.Chapter
import jp.co.obnoto.mangapark.data.model.ChiramiseData
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.GridListModel
import jp.co.obnoto.mangapark.data.model.RankingData
import jp.co.obnoto.mangapark.data.model.StoreData
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.data.model.WideMultipleSection
import jp.co.obnoto.mangapark.data.model.view.HeaderViewData

/** A banner section: one event's image across the list, shown while it has an event. */
data class BannerData(val title: String, val event: Event) {
    /**
     * A banner whose event has an empty imgUrl is hidden.
     */
    val isVisible: Boolean get() = event.imgUrl.isNotEmpty()
}

/** One section of the manga top; only the field of its [type] is set. */
data class HomeItem(
    val type: HomeItemType,
    val banner: BannerData? = null,
    val carousel: CarouselSection? = null,
    val gridList: GridListModel? = null,
    val wideMulti: WideMultipleSection? = null,
    val wideSingle: WideMultipleSection? = null,
    val ranking: RankingData? = null,
    val chiramise: ChiramiseData? = null,
    val store: StoreData? = null,
    val storeBanner: BannerData? = null
) {
    enum class HomeItemType { BANNER, BIG_CAROUSEL, SMALL_CAROUSEL, GRID_LIST, WIDE_MULTI, WIDE_SINGLE, RANKING, CHIRAMISE, STORE, STORE_BANNER }
}

/** The manga top's sections of a boot answer, in screen order; carousels are numbered among themselves. */
class HomeItemList(header: HeaderViewData) {
    /**
     * The lambda captures the counter, and only the carousel branches call it. Post-increment
     * hands out 0, 1, 2 in list order; for example, [BANNER, BIG_CAROUSEL, GRID_LIST,
     * SMALL_CAROUSEL] numbers the two carousels 0 and 1.
     */
    val items: List<HomeItem> = header.sections.let { sections ->
        var carousels = 0
        sections.map { it.toItem { carousels++ } }
    }

    private fun TopSection.toItem(nextCarousel: () -> Int): HomeItem {
        // Titles and link are built for every section, even sections that ignore them. link is
        // null when the proto has none.
        val titles = titlesList.map(TitleIndex::create)
        val link = if (hasLink()) link.toEvent() else null
        // Any type not listed, BANNER and unrecognised values included, falls to the else branch
        // and becomes a BANNER.
        return when (type) {
            TopSection.Type.BIG_CAROUSEL -> HomeItem(HomeItem.HomeItemType.BIG_CAROUSEL, carousel = CarouselSection(nextCarousel(), eventsList.map { it.toEvent() }))
            TopSection.Type.SMALL_CAROUSEL -> HomeItem(HomeItem.HomeItemType.SMALL_CAROUSEL, carousel = CarouselSection(nextCarousel(), eventsList.map { it.toEvent() }))
            TopSection.Type.GRID_LIST -> HomeItem(HomeItem.HomeItemType.GRID_LIST, gridList = GridListModel(GridListModel.Grid(name, titles, GridListModel.Link(linkText, link ?: EMPTY_EVENT))))
            TopSection.Type.WIDE_MULTI -> HomeItem(HomeItem.HomeItemType.WIDE_MULTI, wideMulti = wide(titles, link))
            TopSection.Type.WIDE_SINGLE -> HomeItem(HomeItem.HomeItemType.WIDE_SINGLE, wideSingle = wide(titles, link))
            // Each ranking page keeps its own name, gender and titles.
            TopSection.Type.RANKING -> HomeItem(HomeItem.HomeItemType.RANKING, ranking = RankingData(name, pagesList.map { page ->
                RankingData.RankingItem(page.name, page.gender, page.titlesList.map(TitleIndex::create))
            }))
            TopSection.Type.CHIRAMISE -> HomeItem(HomeItem.HomeItemType.CHIRAMISE, chiramise = ChiramiseData(name, chiramiseList.map {
                ChiramiseData.ChiramiseItem(it.titleId, it.titleName, it.imageUrl)
            }))
            TopSection.Type.STORE -> HomeItem(HomeItem.HomeItemType.STORE, store = StoreData(name, chaptersList.map(Chapter::fromProtoChapter), wide))
            TopSection.Type.STORE_BANNER -> HomeItem(HomeItem.HomeItemType.STORE_BANNER, storeBanner = banner())
            else -> HomeItem(HomeItem.HomeItemType.BANNER, banner = banner())
        }
    }

    /**
     * Only the first event is used; with no events, the banner gets EMPTY_EVENT.
     */
    private fun TopSection.banner() = BannerData(name, eventsList.firstOrNull()?.toEvent() ?: EMPTY_EVENT)

    private fun TopSection.wide(titles: List<TitleIndex>, link: Event?) =
        WideMultipleSection(WideMultipleSection.Items(name, WideMultipleSection.Action(linkText, link ?: EMPTY_EVENT), titles))

    companion object {
        private val EMPTY_EVENT = Event.create(EventType.DISPLAY, TitleGenre.NONE, 0)

        // This is an exact, case-sensitive match on the enum name. For example, "DISPLAY" gives
        // EventType.DISPLAY, while "display" gives the default.
        private inline fun <reified E : Enum<E>> enumOf(name: String, default: E): E =
            enumValues<E>().firstOrNull { it.name == name } ?: default

        // The arguments are positional, so their order must match Event's constructor. Unknown
        // eventType, updateDay or titleGenre strings become DISPLAY, NONE and NONE.
        fun TopEvent.toEvent() = Event(
            id, enumOf(eventType, EventType.DISPLAY), imgUrl, url, rewardId, specialId, titleId, tagId, tagName,
            enumOf(updateDay, UpdateDay.NONE), chapterId, enumOf(titleGenre, TitleGenre.NONE), 0L, 0L, remainingPr
        )
    }
}
