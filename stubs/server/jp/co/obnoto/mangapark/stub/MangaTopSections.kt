package jp.co.obnoto.mangapark.stub

import api.proto.mangatop.RankingPage
import api.proto.mangatop.TopEvent
import api.proto.mangatop.TopSection
import api.proto.model.ProtoChapter
import api.proto.model.ProtoTitleGenre
import app.shared.api.model.ranking.type.RankingGender
import api.proto.mangatop.MangaTopServiceGrpc
import api.proto.mangatop.UpdateDayIndex
import api.proto.mangatop.UpdateDayRequest
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File

/** The manga top's sections (stubs/server/data/mangatop.json); their titles are catalog.json's, named by id. */
data class MangaTopData(val sections: List<Section> = emptyList(), val series: Map<String, List<Int>> = emptyMap()) {
    data class Ev(
        val id: Int = 0, val eventType: String = "", val imgUrl: String = "", val url: String = "",
        val titleId: Int = 0, val titleGenre: String = "", val updateDay: String = "", val tagId: Int = 0,
        val tagName: String = "", val chapterId: Int = 0, val specialId: Int = 0, val rewardId: Int = 0
    )
    data class Page(val name: String = "", val gender: String = "GENERAL", val titleIds: List<Int> = emptyList())
    data class Section(
        val type: String = "", val name: String = "", val events: List<Ev> = emptyList(),
        val titleIds: List<Int> = emptyList(), val link: Ev? = null, val linkText: String = "",
        val pages: List<Page> = emptyList(), val wide: Boolean = false
    )

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/mangatop.json"): MangaTopData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, MangaTopData::class.java) }
    }
}

/**
 * Builds the boot answer's manga-top sections from [top] and the catalog's titles: title lists and
 * ranking pages carry the named titles, a store section the first chapter of each.
 */
class MangaTopSections(private val top: MangaTopData = MangaTopData.load(), private val catalog: CatalogData = CatalogData.load()) {
    private val index = CatalogService(catalog)

    private fun titles(ids: List<Int>) = ids.mapNotNull { id -> catalog.titles.firstOrNull { it.id == id } }

    private fun event(e: MangaTopData.Ev): TopEvent = TopEvent.newBuilder()
        .setId(e.id).setEventType(e.eventType).setImgUrl(e.imgUrl).setUrl(e.url).setTitleId(e.titleId)
        .setTitleGenre(e.titleGenre).setUpdateDay(e.updateDay).setTagId(e.tagId).setTagName(e.tagName)
        .setChapterId(e.chapterId).setSpecialId(e.specialId).setRewardId(e.rewardId)
        .build()

    private fun firstChapter(t: CatalogData.Title): ProtoChapter? = t.chapters.firstOrNull()?.let { c ->
        ProtoChapter.newBuilder().setId(c.id).setName(t.name).setSubName(c.name)
            .setConsumeType(ProtoChapter.ConsumeType.valueOf(c.consume)).setCoinPrice(c.price)
            .setGenre(ProtoTitleGenre.valueOf("GENRE_${t.genre}"))
            .build()
    }

    fun sections(): List<TopSection> = top.sections.map { s ->
        TopSection.newBuilder()
            .setType(TopSection.Type.valueOf(s.type)).setName(s.name).setWide(s.wide).setLinkText(s.linkText)
            .addAllEvents(s.events.map(::event))
            .apply { s.link?.let { setLink(event(it)) } }
            .apply {
                if (s.type == "STORE") addAllChapters(titles(s.titleIds).mapNotNull(::firstChapter))
                else addAllTitles(titles(s.titleIds).map(index::titleIndex))
            }
            .addAllPages(s.pages.map { p ->
                RankingPage.newBuilder().setName(p.name).setGender(RankingGender.valueOf(p.gender))
                    .addAllTitles(titles(p.titleIds).map(index::titleIndex)).build()
            })
            .build()
    }

    /** The titles of a series tab: those updated on the day named (MON..SUN, or NONE for every day). */
    private fun updateDayIndex(request: UpdateDayRequest): UpdateDayIndex {
        val ids = top.series[request.updateDay]
            ?: throw Status.INVALID_ARGUMENT.withDescription("no update day ${request.updateDay}").asRuntimeException()
        return UpdateDayIndex.newBuilder().addAllTitles(titles(ids).map(index::titleIndex)).build()
    }

    fun services(start: StartService): List<BindableService> = listOf(
        object : MangaTopServiceGrpc.MangaTopServiceImplBase() {
            override fun getIndexByUpdateDay(request: UpdateDayRequest, observer: StreamObserver<UpdateDayIndex>) =
                start.answer(observer) { updateDayIndex(request) }
        }
    )
}
