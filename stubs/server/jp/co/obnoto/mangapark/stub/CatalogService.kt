package jp.co.obnoto.mangapark.stub

import api.proto.model.ProtoChapter
import api.proto.model.ProtoTitleGenre
import app.api.proto.ApiTitleIndex
import app.api.proto.catalog.BookmarkRequest
import app.api.proto.catalog.BookmarkResponse
import app.api.proto.catalog.PurchaseChapterRequest
import app.api.proto.catalog.PurchaseChapterResponse
import app.api.proto.catalog.RankingRequest
import app.api.proto.catalog.RankingResponse
import app.api.proto.catalog.TitleDetailRequest
import app.api.proto.catalog.TitleDetailResponse
import app.api.proto.catalog.TitleDetailServiceGrpc
import app.api.proto.catalog.TitleTag
import app.api.proto.volume.CoinBalance
import app.api.proto.volume.CoinBalanceRequest
import app.api.proto.volume.PurchaseVolumeRequest
import app.api.proto.volume.PurchaseVolumeResponse
import app.api.proto.volume.VolumeDetailRequest
import app.api.proto.volume.VolumeDetailResponse
import app.api.proto.volume.VolumeIndexRequest
import app.api.proto.volume.VolumeIndexResponse
import app.api.proto.volume.VolumeServiceGrpc
import app.api.proto.volume.VolumeTheme
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File

/**
 * The catalog's data (stubs/server/data/catalog.json), the one home of titles, chapters, volumes and
 * magazine issues; the other data files name them by these ids. A [Title.complete] series has ended.
 */
data class CatalogData(val titles: List<Title>) {
    data class Theme(val background: String, val accent: String, val text: String)
    /** A chapter has [pages] in the viewer, which names its [popup] (TITLE, PROFILE, REVIEW; none if absent) when it is closed read. */
    data class Chapter(
        val id: Int, val name: String, val subName: String = "", val consume: String, val price: Int = 0,
        val pages: Int = 0, val popup: String? = null
    )
    /** [purchase] is PAID_ONLY_P (paid coins only) or EVENT_POINT_P (bonus coins first, then paid); a volume or magazine issue has [pages], [trialPages] of them free. */
    data class Volume(
        val id: Int, val name: String, val price: Int, val purchase: String, val pages: Int = 0, val trialPages: Int = 0,
        val updateInfo: String? = null
    )
    data class Title(
        val id: Int, val genre: String, val name: String, val author: String, val description: String,
        val tags: List<String>, val categories: List<String>, val theme: Theme, val chapters: List<Chapter>, val volumes: List<Volume>,
        val complete: Boolean = false
    )

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/catalog.json"): CatalogData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, CatalogData::class.java) }
    }
}

/**
 * Titles, chapters and comic volumes. A title's detail answers its chapters, each bought one
 * locked-in, and whether it is bookmarked; buying a chapter takes its price from the [Wallet]
 * (POINT and EVENT_POINT bonus coins first, PAID_ONLY paid coins only) once. Buying a volume checks the account's balance ([Wallet])
 * for its price (paid coins only, or bonus coins first then paid), takes the coins and records the
 * purchase; a bought volume is answered locked-in (is_locked) and is not charged again. Magazine
 * issues ([IssueService]) are the "volumes" of MAGAZINE titles and are bought the same way.
 */
class CatalogService(private val data: CatalogData, private val wallet: Wallet = Wallet(TopData.load().coin)) {
    private val purchased = LinkedHashSet<Int>()
    private val purchasedChapters = LinkedHashSet<Int>()
    private val bookmarks = LinkedHashSet<Int>()

    @Synchronized
    fun purchasedChapters(): Set<Int> = purchasedChapters.toSet()

    @Synchronized
    fun bookmarks(): Set<Int> = bookmarks.toSet()

    @Synchronized
    fun coin(): proto.api.park.Coin = wallet.coin()

    @Synchronized
    fun purchasedVolumes(): Set<Int> = purchased.toSet()

    fun title(id: Int) = data.titles.firstOrNull { it.id == id }
        ?: throw Status.NOT_FOUND.withDescription("no title $id").asRuntimeException()

    fun volume(id: Int) = data.titles.firstNotNullOfOrNull { t -> t.volumes.firstOrNull { it.id == id }?.let { t to it } }
        ?: throw Status.NOT_FOUND.withDescription("no volume $id").asRuntimeException()

    private fun genre(name: String) = ProtoTitleGenre.valueOf("GENRE_$name")

    private fun theme(t: CatalogData.Theme) =
        VolumeTheme.newBuilder().setBackgroundColor(t.background).setAccentColor(t.accent).setTextColor(t.text).build()

    private fun balance() = wallet.coin().run { CoinBalance.newBuilder().setFree(free).setBonus(bonus).setPaid(paid).build() }

    fun titleIndex(t: CatalogData.Title): ApiTitleIndex = ApiTitleIndex.newBuilder()
        .setId(t.id).setGenre(genre(t.genre)).setName(t.name).setDescription(t.description).setAuthor(t.author)
        .setHasComic(t.volumes.isNotEmpty())
        .build()

    fun volumeMessage(v: CatalogData.Volume): ProtoChapter = ProtoChapter.newBuilder()
        .setId(v.id).setName(v.name).setGenre(ProtoTitleGenre.GENRE_COMIC)
        .setConsumeType(ProtoChapter.ConsumeType.NOT_AVAILABLE)
        .setPurchaseType(ProtoChapter.PurchaseType.valueOf(v.purchase))
        .setCoinPrice(v.price)
        .setIsBoughtWithCoin(true)
        .setIsLocked(v.id in purchased)
        .setUpdateInfo(v.updateInfo.orEmpty())
        .build()

    private fun volumeAsIndex(v: CatalogData.Volume, t: CatalogData.Title) = ApiTitleIndex.newBuilder()
        .setId(v.id).setGenre(ProtoTitleGenre.GENRE_COMIC).setName(v.name).setAuthor(t.author).build()

    fun findChapter(id: Int) = data.titles.firstNotNullOfOrNull { t -> t.chapters.firstOrNull { it.id == id }?.let { t to it } }

    fun chapter(id: Int) = findChapter(id)
        ?: throw Status.NOT_FOUND.withDescription("no chapter $id").asRuntimeException()

    fun chapterMessage(c: CatalogData.Chapter, t: CatalogData.Title): ProtoChapter = ProtoChapter.newBuilder()
        .setId(c.id).setName(c.name).setSubName(c.subName).setGenre(genre(t.genre))
        .setConsumeType(ProtoChapter.ConsumeType.valueOf(c.consume))
        .setFreePrice(c.price).setPointCost(c.price).setCoinPrice(c.price).setIsFree(c.consume == "FREE")
        .setIsLocked(c.id in purchasedChapters)
        .build()

    @Synchronized
    private fun titleDetail(request: TitleDetailRequest): TitleDetailResponse {
        val t = title(request.titleId)
        return TitleDetailResponse.newBuilder()
            .setTitle(titleIndex(t).toBuilder().setBookmarks(if (t.id in bookmarks) 1 else 0).setBookmarking(t.id in bookmarks))
            .addAllChapters(t.chapters.map { chapterMessage(it, t) })
            .setIsBookmarked(t.id in bookmarks).addAllTags(t.tags.map(::tag)).setTheme(theme(t.theme))
            .setShareUrl("https://example.invalid/title/${t.id}").setReviewUrl("https://example.invalid/title/${t.id}/review")
            .addAllVolumes(t.volumes.map(::volumeMessage))
            .build()
    }

    private val tagNames by lazy { data.titles.flatMap { it.tags }.distinct().sorted() }

    private fun tag(name: String) = TitleTag.newBuilder().setId(tagNames.indexOf(name) + 1).setName(name).build()

    /** The one set of bookmarks: the title page's and the viewer's ([ViewerService]) calls both land here. */
    @Synchronized
    fun bookmark(titleId: Int, on: Boolean): BookmarkResponse {
        title(titleId)
        if (on) bookmarks += titleId else bookmarks -= titleId
        return BookmarkResponse.newBuilder().setIsBookmarked(on).build()
    }

    /**
     * Category ids as the app numbers them (jp.co.obnoto.mangapark.data.model.SearchCategory): 0 all, 1 MALE, 2 FEMALE, 3 ORIGINAL, 4 ZENKAN (titles with volumes).
     * Only MANGA, LAB and NOVEL titles are ranked: the ranking page opens no other genre.
     */
    @Synchronized
    private fun ranking(request: RankingRequest): RankingResponse {
        val names = listOf("", "MALE", "FEMALE", "ORIGINAL")
        val titles = data.titles.filter { it.genre in listOf("MANGA", "LAB", "NOVEL") }.filter { t ->
            when (request.category) {
                0 -> true
                4 -> t.volumes.isNotEmpty()
                else -> names.getOrNull(request.category) in t.categories
            }
        }.sortedWith(compareByDescending<CatalogData.Title> { it.id in bookmarks }.thenBy { it.id })
        return RankingResponse.newBuilder()
            .addAllTitles(titles.map { titleIndex(it).toBuilder().setBookmarks(if (it.id in bookmarks) 1 else 0).build() })
            .build()
    }

    @Synchronized
    fun purchaseChapter(request: PurchaseChapterRequest): PurchaseChapterResponse {
        val (t, c) = chapter(request.chapterId)
        if (c.id !in purchasedChapters) {
            when (c.consume) {
                "POINT", "EVENT_POINT" -> wallet.spend(c.price, bonusFirst = true)
                "PAID_ONLY" -> wallet.spend(c.price, bonusFirst = false)
                else -> throw Status.FAILED_PRECONDITION.withDescription("not for sale").asRuntimeException()
            }
            purchasedChapters += c.id
        }
        return PurchaseChapterResponse.newBuilder().setChapter(chapterMessage(c, t)).setCoin(balance()).build()
    }

    @Synchronized
    private fun volumeIndex(request: VolumeIndexRequest): VolumeIndexResponse {
        val t = title(request.titleId)
        return VolumeIndexResponse.newBuilder()
            .setTitleId(t.id).setTitleName(t.name).setTheme(theme(t.theme))
            .addAllVolumes(t.volumes.map(::volumeMessage))
            .build()
    }

    @Synchronized
    private fun volumeDetail(request: VolumeDetailRequest): VolumeDetailResponse {
        val (t, v) = volume(request.volumeId)
        return VolumeDetailResponse.newBuilder()
            .setTitleId(t.id).setTitleName(t.name).setShareUrl("https://example.invalid/volume/${v.id}")
            .setVolume(volumeMessage(v)).setTheme(theme(t.theme))
            .addAllSameTitleVolumes(t.volumes.filter { it.id != v.id }.map { volumeAsIndex(it, t) })
            .addAllSameAuthorTitles(data.titles.filter { it.id != t.id && it.author == t.author }.map(::titleIndex))
            .addAllRecommendedTitles(data.titles.filter { it.id != t.id && it.tags.any(t.tags::contains) }.map(::titleIndex))
            .build()
    }

    @Synchronized
    fun purchase(request: PurchaseVolumeRequest): PurchaseVolumeResponse {
        val (_, v) = volume(request.volumeId)
        if (v.id !in purchased) {
            when (v.purchase) {
                "EVENT_POINT_P" -> wallet.spend(v.price, bonusFirst = true)
                "PAID_ONLY_P" -> wallet.spend(v.price, bonusFirst = false)
                else -> throw Status.FAILED_PRECONDITION.withDescription("not for sale").asRuntimeException()
            }
            purchased += v.id
        }
        return PurchaseVolumeResponse.newBuilder().setVolume(volumeMessage(v)).setCoin(balance()).build()
    }

    fun services(start: StartService): List<BindableService> = listOf(
        object : VolumeServiceGrpc.VolumeServiceImplBase() {
            override fun getVolumeIndex(request: VolumeIndexRequest, observer: StreamObserver<VolumeIndexResponse>) =
                start.answer(observer) { volumeIndex(request) }

            override fun getVolumeDetail(request: VolumeDetailRequest, observer: StreamObserver<VolumeDetailResponse>) =
                start.answer(observer) { volumeDetail(request) }

            override fun purchaseVolume(request: PurchaseVolumeRequest, observer: StreamObserver<PurchaseVolumeResponse>) =
                start.answer(observer) { purchase(request) }

            override fun getCoinBalance(request: CoinBalanceRequest, observer: StreamObserver<CoinBalance>) =
                start.answer(observer) { synchronized(this@CatalogService) { balance() } }
        },
        object : TitleDetailServiceGrpc.TitleDetailServiceImplBase() {
            override fun getTitleDetail(request: TitleDetailRequest, observer: StreamObserver<TitleDetailResponse>) =
                start.answer(observer) { titleDetail(request) }

            override fun addBookmark(request: BookmarkRequest, observer: StreamObserver<BookmarkResponse>) =
                start.answer(observer) { bookmark(request.titleId, true) }

            override fun deleteBookmark(request: BookmarkRequest, observer: StreamObserver<BookmarkResponse>) =
                start.answer(observer) { bookmark(request.titleId, false) }

            override fun purchaseChapter(request: PurchaseChapterRequest, observer: StreamObserver<PurchaseChapterResponse>) =
                start.answer(observer) { purchaseChapter(request) }

            override fun getRanking(request: RankingRequest, observer: StreamObserver<RankingResponse>) =
                start.answer(observer) { ranking(request) }
        }
    )
}
