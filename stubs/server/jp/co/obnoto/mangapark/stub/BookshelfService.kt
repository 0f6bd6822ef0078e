package jp.co.obnoto.mangapark.stub

import api.proto.model.ProtoChapter
import api.proto.model.ProtoTitleGenre
import app.api.proto.ApiTitleIndex
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import network.api.model.BookshelfRequest
import network.api.model.BookshelfServiceGrpc
import network.api.model.HideHistoryRequest
import network.api.model.PurchasedChapterList
import network.api.model.PurchasedChapterRequest
import network.api.model.TitleIndexList

/**
 * The reader's bookshelf: the titles bookmarked (on the title page or in the viewer, [CatalogService]),
 * read in the viewer ([ViewerService]) and whose volumes were bought ([CatalogService]), read from
 * those services' state; hidden history entries are kept here. Titles are described from catalog.json.
 */
class BookshelfService(
    private val catalogData: CatalogData,
    private val viewer: ViewerService,
    private val catalog: CatalogService,
    private val start: StartService
) {
    private val hidden = HashSet<Int>()

    private fun index(titleId: Int): ApiTitleIndex? =
        catalogData.titles.firstOrNull { it.id == titleId }?.let(catalog::titleIndex)

    private fun list(titleIds: List<Int>) =
        titleIds.mapNotNull(::index).let { TitleIndexList.newBuilder().addAllTitles(it).setTotal(it.size).build() }

    @Synchronized
    fun history(): TitleIndexList = list(viewer.readTitles().reversed().filter { it !in hidden })

    @Synchronized
    fun hide(titleIds: List<Int>): TitleIndexList {
        hidden += titleIds
        return history()
    }

    private fun purchasedTitles() = catalogData.titles.filter { t -> t.volumes.any { it.id in catalog.purchasedVolumes() } }

    private fun purchasedChapters(titleId: Int): PurchasedChapterList {
        val title = purchasedTitles().firstOrNull { it.id == titleId }
            ?: throw Status.NOT_FOUND.withDescription("no purchases of title $titleId").asRuntimeException()
        val bought = catalog.purchasedVolumes()
        return PurchasedChapterList.newBuilder().setTitleId(title.id).setTitleName(title.name)
            .addAllChapters(title.volumes.filter { it.id in bought }.map {
                ProtoChapter.newBuilder().setId(it.id).setName(it.name).setGenre(ProtoTitleGenre.GENRE_COMIC)
                    .setPurchaseType(ProtoChapter.PurchaseType.valueOf(it.purchase)).setCoinPrice(it.price)
                    .setIsBoughtWithCoin(true).setIsLocked(true).build()
            })
            .build()
    }

    fun services(): List<BindableService> = listOf(
        object : BookshelfServiceGrpc.BookshelfServiceImplBase() {
            override fun getBookmarks(request: BookshelfRequest, observer: StreamObserver<TitleIndexList>) =
                start.answer(observer) { list(catalog.bookmarks().toList()) }

            override fun getHistory(request: BookshelfRequest, observer: StreamObserver<TitleIndexList>) =
                start.answer(observer) { history() }

            override fun hideHistory(request: HideHistoryRequest, observer: StreamObserver<TitleIndexList>) =
                start.answer(observer) { hide(request.titleIdsList) }

            override fun getPurchasedTitles(request: BookshelfRequest, observer: StreamObserver<TitleIndexList>) =
                start.answer(observer) { list(purchasedTitles().map { it.id }) }

            override fun getPurchasedChapters(request: PurchasedChapterRequest, observer: StreamObserver<PurchasedChapterList>) =
                start.answer(observer) { purchasedChapters(request.titleId) }
        }
    )
}
