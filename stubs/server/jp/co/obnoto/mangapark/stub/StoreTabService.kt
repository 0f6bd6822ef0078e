package jp.co.obnoto.mangapark.stub

import api.proto.storetab.StoreBanner
import api.proto.storetab.StoreIndexRequest
import api.proto.storetab.StoreIndexResponse
import api.proto.storetab.StoreItem
import api.proto.storetab.StoreItemGroup
import api.proto.storetab.StoreTabServiceGrpc
import api.proto.storetab.StoreTitleGroup
import app.api.proto.ApiTitleIndex
import app.api.proto.storelists.TitleListResponse
import app.api.proto.storelists2.StoreLists2ServiceGrpc
import app.api.proto.storelists2.StoreTitlesRequest
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.stub.StreamObserver
import java.io.File

/** The store tab's data (stubs/server/data/store.json); titles and volumes are catalog.json's. */
data class StoreTabData(
    val id: Int, val banners: List<Banner>, val volumes: List<Volume>, val freeVolumes: List<Offer>,
    val timeSales: List<Offer>, val parkLimited: List<Int>, val recommended: List<Int>, val magazines: List<Magazine>
) {
    data class Banner(val id: Int, val imageUrl: String, val eventType: String, val url: String?, val titleId: Int, val updateDay: String?)
    data class Volume(val id: Int, val releasedAt: Long, val sales: Int)
    /** A title's offer; a time sale ends at [endsAt] (0 = no end). */
    data class Offer(val titleId: Int, val label: String, val endsAt: Long)
    /** A magazine issue of catalog.json. */
    data class Magazine(val id: Int, val releasedAt: Long)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/store.json"): StoreTabData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, StoreTabData::class.java) }
    }
}

/**
 * The store tab's index: volumes newest first, the volume ranking by sales plus the volumes bought
 * so far ([CatalogService]), the time sales that have not ended, magazine issues newest first; and
 * the lists its rows open: the time sales, the free volumes' titles, and the titles with a volume
 * not bought yet, the title whose newest volume came out last first.
 */
class StoreTabService(
    private val data: StoreTabData,
    private val catalogData: CatalogData,
    private val catalog: CatalogService,
    private val start: StartService,
    private val now: () -> Long = System::currentTimeMillis
) {
    private fun title(id: Int) = catalogData.titles.first { it.id == id }

    private fun titleIndex(id: Int, pr: String = "") = catalog.titleIndex(title(id)).toBuilder()
        .setThumbnailUrl("http://127.0.0.1/title/$id.png").setPr(pr).build()

    private fun item(id: Int, name: String) =
        StoreItem.newBuilder().setId(id).setName(name).setThumbnailUrl("http://127.0.0.1/store/$id.png").build()

    private fun volumes(order: List<StoreTabData.Volume>, tag: String, heading: String): StoreItemGroup =
        StoreItemGroup.newBuilder().setTag(tag).setTitle(heading).addAllItems(order.map { v ->
            item(v.id, catalogData.titles.flatMap { it.volumes }.first { it.id == v.id }.name)
        }).build()

    private fun titles(ids: List<Int>, tag: String, heading: String): StoreTitleGroup =
        StoreTitleGroup.newBuilder().setTag(tag).setTitle(heading).addAllTitles(ids.map { titleIndex(it) }).build()

    private fun timeSaleComics(): List<ApiTitleIndex> = data.timeSales.filter { it.endsAt == 0L || it.endsAt > now() }
        .map { titleIndex(it.titleId, it.label).toBuilder().setHasTimeSaleVolume(true).build() }

    private fun freeComics(): List<ApiTitleIndex> = data.freeVolumes.map { titleIndex(it.titleId, it.label) }

    private fun unPurchasedUpdatedTitles(): List<ApiTitleIndex> {
        val bought = catalog.purchasedVolumes()
        return data.volumes.groupBy { v -> catalogData.titles.first { t -> t.volumes.any { it.id == v.id } }.id }
            .filterValues { volumes -> volumes.any { it.id !in bought } }
            .entries.sortedByDescending { (_, volumes) -> volumes.maxOf { it.releasedAt } }
            .map { titleIndex(it.key) }
    }

    fun storeIndex(): StoreIndexResponse {
        val bought = catalog.purchasedVolumes()
        return StoreIndexResponse.newBuilder()
            .setId(data.id)
            .addAllBanners(data.banners.map {
                StoreBanner.newBuilder().setId(it.id).setImageUrl(it.imageUrl).setEventType(it.eventType)
                    .setUrl(it.url.orEmpty()).setTitleId(it.titleId).setUpdateDay(it.updateDay ?: "NONE").build()
            })
            .setUpdated(volumes(data.volumes.sortedByDescending { it.releasedAt }, "UPDATED", "新刊"))
            .addAllFreeComics(freeComics())
            .addAllTimeSaleComics(timeSaleComics())
            .setRanking(volumes(data.volumes.sortedByDescending { it.sales + if (it.id in bought) 1 else 0 }, "RANKING", "ランキング"))
            .setParkLimited(titles(data.parkLimited, "PARK_LIMITED", "パーク限定"))
            .setMagazines(StoreItemGroup.newBuilder().setTag("MAGAZINE").setTitle("雑誌")
                .addAllItems(data.magazines.sortedByDescending { it.releasedAt }.map { item(it.id, catalog.volume(it.id).second.name) }).build())
            .setRecommended(titles(data.recommended, "RECOMMEND", "おすすめ"))
            .build()
    }

    fun services(): List<BindableService> = listOf(
        object : StoreTabServiceGrpc.StoreTabServiceImplBase() {
            override fun getStoreIndex(request: StoreIndexRequest, observer: StreamObserver<StoreIndexResponse>) =
                start.answer(observer) { storeIndex() }
        },
        object : StoreLists2ServiceGrpc.StoreLists2ServiceImplBase() {
            private fun answer(observer: StreamObserver<TitleListResponse>, titles: () -> List<ApiTitleIndex>) =
                start.answer(observer) { TitleListResponse.newBuilder().addAllTitles(titles()).build() }

            override fun getTimeSaleComics(request: StoreTitlesRequest, observer: StreamObserver<TitleListResponse>) =
                answer(observer, ::timeSaleComics)

            override fun getFreeComics(request: StoreTitlesRequest, observer: StreamObserver<TitleListResponse>) =
                answer(observer, ::freeComics)

            override fun getUnPurchasedUpdatedTitles(request: StoreTitlesRequest, observer: StreamObserver<TitleListResponse>) =
                answer(observer, ::unPurchasedUpdatedTitles)
        }
    )
}
