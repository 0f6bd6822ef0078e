package jp.co.obnoto.mangapark.stub

import api.proto.model.ProtoChapter
import api.proto.model.ProtoTitleGenre
import app.api.proto.storelists.AuthorTitlesRequest
import app.api.proto.storelists.LastUpdatedIssuesRequest
import app.api.proto.storelists.LastUpdatedIssuesResponse
import app.api.proto.storelists.LastUpdatedVolumesRequest
import app.api.proto.storelists.LastUpdatedVolumesResponse
import app.api.proto.storelists.MagazineTitlesRequest
import app.api.proto.storelists.StoreListServiceGrpc
import app.api.proto.storelists.StoreVolume
import app.api.proto.storelists.TitleListResponse
import app.api.proto.storelists.TitlesByTagRequest
import app.api.proto.storelists.VolumeRankingRequest
import app.api.proto.storelists.VolumeRankingResponse
import app.api.proto.volume.CoinBalance
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File

/**
 * The store lists' data (stubs/server/data/storelists.json): copies sold of the catalog's volumes,
 * when each volume came out, and the magazines (catalog.json's MAGAZINE titles) with their titles and when each issue came out.
 */
data class StoreListData(val volumeSales: Map<String, Int>, val volumeUpdates: List<Update>, val magazines: List<Magazine>) {
    data class Update(val volumeId: Int, val date: String)
    data class Issue(val id: Int, val date: String)
    data class Magazine(val id: Int, val titles: List<Int>, val issues: List<Issue>)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/storelists.json"): StoreListData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, StoreListData::class.java) }
    }
}

/**
 * The store lists over the catalog's titles and volumes: the volume ranking (copies sold plus the
 * volumes bought through [catalog]), titles by tag (the store tab's park-limited row, the tag id being
 * the store's id as the tab opens it), the newest volumes and issues, a title's same-author titles and a magazine's titles.
 * Lists are answered [pageSize] at a time.
 */
class StoreListService(
    private val data: StoreListData,
    private val store: StoreTabData,
    private val catalogData: CatalogData,
    private val catalog: CatalogService,
    private val wallet: Wallet,
    private val pageSize: Int = 20
) {
    private var newestIssueAnswered: Int? = null

    private val volumes by lazy { catalogData.titles.flatMap { t -> t.volumes.map { t to it } } }

    private fun title(id: Int) = catalogData.titles.firstOrNull { it.id == id }
        ?: throw Status.NOT_FOUND.withDescription("no title $id").asRuntimeException()

    private fun titles(list: List<CatalogData.Title>, genre: ProtoTitleGenre) = TitleListResponse.newBuilder()
        .addAllTitles(list.filter { genre != ProtoTitleGenre.GENRE_COMIC || it.volumes.isNotEmpty() }.map(catalog::titleIndex))
        .build()

    @Synchronized
    fun ranking(): VolumeRankingResponse {
        val bought = catalog.purchasedVolumes()
        val ranked = volumes.sortedWith(
            compareByDescending<Pair<CatalogData.Title, CatalogData.Volume>> { (_, v) ->
                (data.volumeSales[v.id.toString()] ?: 0) + if (v.id in bought) 1 else 0
            }.thenBy { it.second.id }
        )
        return VolumeRankingResponse.newBuilder()
            .addAllVolumes(ranked.take(pageSize).map { (t, v) ->
                StoreVolume.newBuilder().setId(v.id).setTitleId(t.id).setName(v.name).setCoinPrice(v.price)
                    .setIsFree(v.price == 0).setIsPurchased(v.id in bought).build()
            })
            .setPage(1).setIsLastPage(ranked.size <= pageSize)
            .build()
    }

    private fun titlesByTag(request: TitlesByTagRequest): TitleListResponse =
        titles(if (request.tagId == store.id) store.parkLimited.map(::title) else emptyList(), ProtoTitleGenre.GENRE_NONE)

    @Synchronized
    fun lastUpdatedVolumes(): LastUpdatedVolumesResponse {
        val bought = catalog.purchasedVolumes()
        val updates = data.volumeUpdates.sortedByDescending { it.date }
        val answered = updates.take(pageSize).map { u -> volumes.first { it.second.id == u.volumeId } }
        return LastUpdatedVolumesResponse.newBuilder()
            .addAllVolumes(answered.map { (_, v) ->
                ProtoChapter.newBuilder().setId(v.id).setName(v.name).setGenre(ProtoTitleGenre.GENRE_COMIC)
                    .setConsumeType(ProtoChapter.ConsumeType.NOT_AVAILABLE)
                    .setPurchaseType(ProtoChapter.PurchaseType.valueOf(v.purchase)).setCoinPrice(v.price)
                    .setIsBoughtWithCoin(true).setIsLocked(v.id in bought).build()
            })
            .setComicInfo(answered.map { it.first.name }.distinct().joinToString("、"))
            .setSeriesInfo(updates.firstOrNull()?.date.orEmpty())
            .setHasNext(updates.size > pageSize)
            .build()
    }

    @Synchronized
    fun lastUpdatedIssues(): LastUpdatedIssuesResponse {
        val issues = data.magazines.flatMap { m -> m.issues.map { m to it } }.sortedByDescending { it.second.date }
        val newest = issues.firstOrNull()
        val updated = newestIssueAnswered != null && newestIssueAnswered != newest?.second?.id
        newestIssueAnswered = newest?.second?.id
        val coin = wallet.coin()
        return LastUpdatedIssuesResponse.newBuilder()
            .setMagazine(newest?.first?.let { title(it.id).name }.orEmpty())
            .addAllIssues(issues.take(pageSize).map { (_, i) ->
                val v = catalog.volume(i.id).second
                ProtoChapter.newBuilder().setId(v.id).setName(v.name).setGenre(ProtoTitleGenre.GENRE_MAGAZINE)
                    .setConsumeType(ProtoChapter.ConsumeType.NOT_AVAILABLE)
                    .setPurchaseType(ProtoChapter.PurchaseType.valueOf(v.purchase)).setCoinPrice(v.price)
                    .setIsBoughtWithCoin(true).build()
            })
            .setUserStatus(CoinBalance.newBuilder().setFree(coin.free).setBonus(coin.bonus).setPaid(coin.paid))
            .setIsListUpdated(updated)
            .build()
    }

    private fun authorTitles(request: AuthorTitlesRequest): TitleListResponse {
        val author = title(request.titleId).author
        return titles(catalogData.titles.filter { it.id != request.titleId && it.author == author }, request.genre)
    }

    private fun magazineTitles(request: MagazineTitlesRequest): TitleListResponse {
        val magazine = data.magazines.firstOrNull { it.id == request.magazineId }
            ?: throw Status.NOT_FOUND.withDescription("no magazine ${request.magazineId}").asRuntimeException()
        return titles(magazine.titles.map(::title), request.genre)
    }

    fun services(start: StartService): List<BindableService> = listOf(
        object : StoreListServiceGrpc.StoreListServiceImplBase() {
            override fun getVolumeRanking(request: VolumeRankingRequest, observer: StreamObserver<VolumeRankingResponse>) =
                start.answer(observer) { ranking() }

            override fun getTitlesByTag(request: TitlesByTagRequest, observer: StreamObserver<TitleListResponse>) =
                start.answer(observer) { titlesByTag(request) }

            override fun getLastUpdatedVolumes(request: LastUpdatedVolumesRequest, observer: StreamObserver<LastUpdatedVolumesResponse>) =
                start.answer(observer) { lastUpdatedVolumes() }

            override fun getLastUpdatedIssues(request: LastUpdatedIssuesRequest, observer: StreamObserver<LastUpdatedIssuesResponse>) =
                start.answer(observer) { lastUpdatedIssues() }

            override fun getAuthorTitles(request: AuthorTitlesRequest, observer: StreamObserver<TitleListResponse>) =
                start.answer(observer) { authorTitles(request) }

            override fun getMagazineTitles(request: MagazineTitlesRequest, observer: StreamObserver<TitleListResponse>) =
                start.answer(observer) { magazineTitles(request) }
        }
    )
}
