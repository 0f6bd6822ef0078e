package jp.co.obnoto.mangapark.stub

import app.api.proto.novel.NovelCloseRequest
import app.api.proto.novel.NovelCloseResponse
import app.api.proto.novel.NovelServiceGrpc
import app.api.proto.novel.NovelViewerRequest
import app.api.proto.novel.NovelViewerResponse
import app.api.proto.novel.NovelVoteResponse
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File

/** The novels' text (stubs/server/data/novel.json): the pages of each NOVEL chapter of catalog.json. */
data class NovelData(val chapters: List<Chapter>) {
    data class Chapter(val id: Int, val pages: List<String>)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/novel.json"): NovelData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, NovelData::class.java) }
    }
}

/**
 * The novel viewer. A chapter opens when it is free or bought through the title detail's
 * purchase ([CatalogService], coins from the shared [Wallet]); else FAILED_PRECONDITION. An opened
 * chapter counts as read ([ViewerService.markRead]), so the bookshelf and read log show its title.
 * A reader votes once a chapter.
 */
class NovelService(
    private val data: NovelData,
    private val catalogData: CatalogData,
    private val catalog: CatalogService,
    private val viewer: ViewerService,
    private val start: StartService
) {
    private val votes = HashMap<Int, Int>()

    /** The chapters voted for. */
    @Synchronized
    fun votedChapters(): Set<Int> = votes.keys.toSet()

    private fun find(chapterId: Int): Pair<CatalogData.Title, Int> =
        catalogData.titles.filter { it.genre == "NOVEL" }.firstNotNullOfOrNull { t ->
            t.chapters.indexOfFirst { it.id == chapterId }.takeIf { it >= 0 }?.let { t to it }
        } ?: throw Status.NOT_FOUND.withDescription("no novel chapter $chapterId").asRuntimeException()

    private fun chapterMessage(t: CatalogData.Title, index: Int) = t.chapters[index].let { c ->
        api.proto.model.ProtoChapter.newBuilder().setId(c.id).setName(c.name).setSubName(c.subName)
            .setGenre(api.proto.model.ProtoTitleGenre.GENRE_NOVEL)
            .setConsumeType(api.proto.model.ProtoChapter.ConsumeType.valueOf(c.consume))
            .setFreePrice(c.price).setPointCost(c.price).setIsLocked(c.id in catalog.purchasedChapters())
            .build()
    }

    @Synchronized
    private fun open(request: NovelViewerRequest): NovelViewerResponse {
        val (t, index) = find(request.chapterId)
        val chapter = t.chapters[index]
        if (chapter.consume != "FREE" && chapter.id !in catalog.purchasedChapters()) {
            throw Status.FAILED_PRECONDITION.withDescription("未購入の話です").asRuntimeException()
        }
        viewer.markRead(t.id, chapter.id)
        return NovelViewerResponse.newBuilder()
            .setTitle(catalog.titleIndex(t))
            .setChapter(chapterMessage(t, index))
            .apply { if (index > 0) setPreviousChapter(chapterMessage(t, index - 1)) }
            .apply { if (index < t.chapters.lastIndex) setNextChapter(chapterMessage(t, index + 1)) }
            .addAllPages(data.chapters.firstOrNull { it.id == chapter.id }?.pages.orEmpty())
            .setShareUrl("https://example.invalid/novel/${chapter.id}")
            .build()
    }

    fun services(): List<BindableService> = listOf(
        object : NovelServiceGrpc.NovelServiceImplBase() {
            override fun getNovelViewer(request: NovelViewerRequest, observer: StreamObserver<NovelViewerResponse>) =
                start.answer(observer) { open(request) }

            override fun close(request: NovelCloseRequest, observer: StreamObserver<NovelCloseResponse>) =
                start.answer(observer) {
                    find(request.chapterId)
                    NovelCloseResponse.getDefaultInstance()
                }

            override fun vote(request: NovelViewerRequest, observer: StreamObserver<NovelVoteResponse>) =
                start.answer(observer) {
                    synchronized(this@NovelService) {
                        find(request.chapterId)
                        if (request.chapterId in votes) throw Status.ALREADY_EXISTS.withDescription("投票済みです").asRuntimeException()
                        votes[request.chapterId] = 1
                        NovelVoteResponse.newBuilder().setVoteCount(1).build()
                    }
                }
        }
    )
}
