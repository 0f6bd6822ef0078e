package jp.co.obnoto.mangapark.stub

import api.proto.model.ProtoTitleGenre
import api.proto.radio.RadioIndex
import api.proto.tabs.GravureIndexResponse
import api.proto.tabs.LabCategory
import api.proto.tabs.LabIndexResponse
import api.proto.tabs.RadioTopResponse
import api.proto.tabs.TabBanner
import api.proto.tabs.TabsRequest
import api.proto.tabs.TabsServiceGrpc
import api.proto.tabs.ZenwaIndex
import api.proto.tabs.ZenwaIndexResponse
import app.api.proto.ApiTitleIndex
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.stub.StreamObserver
import java.io.File

/** The lab and zenwa tabs' lists of catalog.json's titles, and the radio tab's event (stubs/server/data/tabs.json). */
data class TabsData(val radioEvent: Banner?, val lab: Lab, val zenwa: List<Zenwa>) {
    data class Banner(val id: Int, val imageUrl: String, val url: String, val eventType: String?)
    data class Lab(val banners: List<Banner>, val categories: List<Category>, val contests: List<Contest>, val titles: List<LabTitle>)
    data class Category(val id: Int, val title: String)
    data class Contest(val id: Int, val name: String)
    /** A lab title in a category and a contest (0: none), with its readers' votes. */
    data class LabTitle(val id: Int, val categoryId: Int, val contestId: Int, val votes: Int, val pickup: Boolean)
    /** A title whose free chapters the zenwa tab counts; renewed at [renewedAt] (0: not renewed). */
    data class Zenwa(val id: Int, val renewedAt: Long)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/tabs.json"): TabsData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, TabsData::class.java) }
    }
}

/**
 * The indexes of the gravure, lab, seiyu radio and zenwa tabs: gravure chapters newest first
 * (gravure.json), radio and voice-drama programmes by their latest episode (radio.json), lab titles
 * ranked by votes, zenwa titles with the renewed ones last, latest renewal first. Names and free
 * chapters are catalog.json's.
 */
class TabsService(
    private val data: TabsData,
    private val catalog: CatalogData,
    private val gravure: GravureData,
    private val radio: RadioData,
    private val start: StartService
) {
    private fun title(id: Int) = catalog.titles.first { it.id == id }

    private fun TabsData.Banner.toProto() =
        TabBanner.newBuilder().setId(id).setImageUrl(imageUrl).setUrl(url).setEventType(eventType ?: "BROWSER").build()

    /**
     * The thumbnail is a loopback URL built from the title id, not an image hosted by the real
     * server the stub stands in for.
     */
    private fun TabsData.LabTitle.toProto() = ApiTitleIndex.newBuilder().setId(id).setGenre(ProtoTitleGenre.GENRE_LAB)
        .setName(title(id).name).setAuthor(title(id).author).setThumbnailUrl("http://127.0.0.1/lab/$id.png").setBookmarks(votes).build()

    fun gravureIndex(): GravureIndexResponse = GravureIndexResponse.newBuilder().addAllTitles(
        gravure.idols.flatMap { idol -> idol.chapters.map { idol to it } }
            .sortedByDescending { (_, chapter) -> chapter.updatedAt }
            .map { (idol, chapter) ->
                ApiTitleIndex.newBuilder().setId(chapter.id).setGenre(ProtoTitleGenre.GENRE_GRAVURE).setName(chapter.title)
                    .setAuthor(idol.name).setThumbnailUrl(chapter.imgUrl).build()
            }
    ).build()

    fun labIndex(): LabIndexResponse {
        val ranked = data.lab.titles.sortedByDescending { it.votes }
        return LabIndexResponse.newBuilder()
            .addAllBanners(data.lab.banners.map { it.toProto() })
            .addAllPickup(data.lab.titles.filter { it.pickup }.map { it.toProto() })
            .addAllRanking(ranked.map { it.toProto() })
            .addAllCategories(data.lab.categories.map { category ->
                LabCategory.newBuilder().setId(category.id).setTitle(category.title)
                    .addAllTitles(ranked.filter { it.categoryId == category.id }.map { it.toProto() }).build()
            })
            .build()
    }

    fun radioIndex(): RadioTopResponse {
        val latest = radio.titles.sortedByDescending { title -> title.chapters.maxOfOrNull { it.releaseTime } ?: 0L }
        fun RadioData.Title.toProto() = RadioIndex.newBuilder().setRadioId(id).setGenre(ProtoTitleGenre.valueOf("GENRE_$genre"))
            .setName(title).setActorName(actorName).setThumbnailUrl(imageUrl).build()
        return RadioTopResponse.newBuilder()
            .apply { data.radioEvent?.let { event = it.toProto() } }
            .addAllRecentRadios(latest.filter { it.genre == "RADIO" }.map { it.toProto() })
            .addAllVoiceDramaRadios(latest.filter { it.genre == "VOICE_DRAMA" }.map { it.toProto() })
            // Recommended: the programmes with the most episodes first.
            .addAllRecommendRadios(radio.titles.sortedByDescending { it.chapters.size }.map { it.toProto() })
            .build()
    }

    fun zenwaIndex(): ZenwaIndexResponse = ZenwaIndexResponse.newBuilder().addAllItems(
        data.zenwa.sortedWith(compareBy<TabsData.Zenwa> { it.renewedAt != 0L }.thenByDescending { it.renewedAt })
            .map {
                val title = title(it.id)
                // As with lab titles, the zenwa thumbnail is a loopback URL made from the id, not
                // an image from the real server.
                ZenwaIndex.newBuilder().setId(it.id).setTitle(title.name).setNumber(title.chapters.count { c -> c.consume == "FREE" })
                    .setIsRenewal(it.renewedAt != 0L).setThumbnailUrl("http://127.0.0.1/zenwa/${it.id}.png").build()
            }
    ).build()

    fun services(): List<BindableService> = listOf(
        object : TabsServiceGrpc.TabsServiceImplBase() {
            override fun getGravureIndex(request: TabsRequest, observer: StreamObserver<GravureIndexResponse>) =
                start.answer(observer) { gravureIndex() }
            override fun getLabIndex(request: TabsRequest, observer: StreamObserver<LabIndexResponse>) =
                start.answer(observer) { labIndex() }
            override fun getRadioIndex(request: TabsRequest, observer: StreamObserver<RadioTopResponse>) =
                start.answer(observer) { radioIndex() }
            override fun getZenwaIndex(request: TabsRequest, observer: StreamObserver<ZenwaIndexResponse>) =
                start.answer(observer) { zenwaIndex() }
        }
    )
}
