package storetop

import api.proto.storetab.StoreBanner
import api.proto.storetab.StoreIndexResponse
import api.proto.storetab.StoreItemGroup
import api.proto.storetab.StoreTitleGroup
import entity.StoreConfig
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.Event
import jp.co.obnoto.mangapark.data.model.EventType
import jp.co.obnoto.mangapark.data.model.TitleGenre
import jp.co.obnoto.mangapark.data.model.TitleIndex
import jp.co.obnoto.mangapark.data.model.UpdateDay
import jp.co.obnoto.mangapark.view.common.LoadingState as LoadStatus
import storetag.StoreTag

/**
 * The store tab's screen state (one home for storetop.StoreTopState, which StoreTopViewModel
 * writes, and storestate.StoreTopState, which StoreTopController reads): the load status, the
 * loaded [store] and the sections the controller builds from it (empty until loaded).
 */
data class StoreTopState(
    val status: LoadStatus = LoadStatus.Idle,
    val store: Store? = null,
    val config: StoreConfig = StoreConfig(),
    val error: ApiError? = null,
    val overlay: Boolean? = null
) {
    val carousel: Carousel get() = store?.carousel ?: Carousel(emptyList())
    val updatedChapters: ChapterGroup get() = store?.updatedChapters ?: ChapterGroup(StoreTag.UPDATED)
    val freeComics: List<TitleIndex> get() = store?.freeComics.orEmpty()
    val timeSaleComics: List<TitleIndex> get() = store?.timeSaleComics.orEmpty()
    val ranking: ChapterGroup get() = store?.ranking ?: ChapterGroup(StoreTag.RANKING)
    val parkLimited: TitleGroup get() = store?.parkLimited ?: TitleGroup(StoreTag.PARK_LIMITED)
    val magazines: ChapterGroup get() = store?.magazines ?: ChapterGroup(StoreTag.MAGAZINE)
    val recommendedTitles: TitleGroup get() = store?.recommendedTitles ?: TitleGroup(StoreTag.RECOMMEND)
}

/** The banners at the top of the store. */
data class Carousel(val items: List<Event>)

/** A volume or a magazine issue on sale. */
data class StoreChapter(val id: Int, val name: String, val thumbnailUrl: String)

/** A row of volumes or issues under its heading; [tag] says which list its "more" opens. */
data class ChapterGroup(val tag: StoreTag, val title: String = "", val chapters: List<StoreChapter> = emptyList())

/** A row of titles under its heading. */
data class TitleGroup(val tag: StoreTag, val title: String = "", val titles: List<TitleIndex> = emptyList())

/** The store tab's index; [id] names the store (its park-limited list). */
data class Store(
    val id: Int,
    val carousel: Carousel,
    val updatedChapters: ChapterGroup,
    val freeComics: List<TitleIndex>,
    val timeSaleComics: List<TitleIndex>,
    val ranking: ChapterGroup,
    val parkLimited: TitleGroup,
    val magazines: ChapterGroup,
    val recommendedTitles: TitleGroup
) {
    companion object {
        private fun StoreBanner.toEvent() = Event(
            id = id, eventType = EventType.valueOf(eventType), imgUrl = imageUrl, url = url, rewardId = 0,
            specialId = 0, titleId = titleId, tagId = 0, tagName = "", updateDay = UpdateDay.valueOf(updateDay),
            chapterId = 0, titleGenre = TitleGenre.MANGA, startTime = 0L, endTime = 0L, remainingPr = ""
        )

        private fun StoreItemGroup.toGroup() =
            ChapterGroup(StoreTag.valueOf(tag), title, itemsList.map { StoreChapter(it.id, it.name, it.thumbnailUrl) })

        private fun StoreTitleGroup.toGroup() = TitleGroup(StoreTag.valueOf(tag), title, titlesList.map(TitleIndex::create))

        fun create(response: StoreIndexResponse) = Store(
            id = response.id,
            carousel = Carousel(response.bannersList.map { it.toEvent() }),
            updatedChapters = response.updated.toGroup(),
            freeComics = response.freeComicsList.map(TitleIndex::create),
            timeSaleComics = response.timeSaleComicsList.map(TitleIndex::create),
            ranking = response.ranking.toGroup(),
            parkLimited = response.parkLimited.toGroup(),
            magazines = response.magazines.toGroup(),
            recommendedTitles = response.recommended.toGroup()
        )
    }
}
