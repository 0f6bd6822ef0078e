package jp.co.obnoto.mangapark.stub

import api.proto.model.ProtoChapter
import api.proto.model.ProtoTitleGenre
import app.api.proto.catalog.PurchaseChapterRequest
import app.api.proto.volume.PurchaseVolumeRequest
import com.google.gson.Gson
import com.mangapark.viewer.Viewer
import com.mangapark.viewer.Viewer.CloseResponse.Popup.PopupType
import com.mangapark.viewer.ViewerServiceGrpc
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File

/** The viewer's data (stubs/server/data/viewer.json): the comments others wrote on catalog.json's titles (CommentService). */
data class ViewerData(val comments: List<Comment>? = null) {
    data class Comment(val id: Int, val titleId: Int, val userName: String, val body: String, val likes: Int, val createdAt: Long)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/viewer.json"): ViewerData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, ViewerData::class.java) }
    }
}

/**
 * Opening, closing, voting and bookmarking in the viewer, over catalog.json's chapters, volumes and
 * issues ([CatalogService]). A chapter opens when it is free or bought; any other is bought on
 * opening as the title page buys it (by its consume type, from the one [Wallet], kept with the title
 * page's purchases, so it is charged once); without enough coins the call fails FAILED_PRECONDITION.
 * Closing a read chapter names a popup: CHALLENGE once the reader has read as many of the title's
 * chapters as its READ challenge (challenge.json) asks (once), else the chapter's own popup. A
 * reader votes once a chapter. Page images point at a loopback port nothing serves. A magazine
 * issue ([IssueService]) or a title's comic volume opens whole once bought, its first
 * trial pages on a free (trial) read; any other read buys it first as its page does (refused
 * FAILED_PRECONDITION when coins are short). Its end page lists the title's other issues or volumes,
 * each named in its sub name (the same-series cell's subtitle); a complete title says so for chapters, volumes and issues.
 */
class ViewerService(
    private val start: StartService,
    private val top: TopShellService,
    private val issues: IssueService,
    private val challenges: ChallengeData = ChallengeData.load()
) {
    private val catalog get() = issues.catalog
    private val votes = HashMap<Int, Int>()
    private val voted = HashSet<Int>()
    private val read = LinkedHashMap<Int, MutableSet<Int>>()
    private val challengesGiven = HashSet<Int>()

    /** Bookmarks are the title page's ([CatalogService]): one set, whichever screen made them. */
    fun isBookmarked(titleId: Int) = titleId in catalog.bookmarks()

    /** How many of the title's chapters have been read to the end (ChallengeService's READ challenges). */
    @Synchronized
    fun readCount(titleId: Int) = read[titleId]?.size ?: 0

    /** What the bookshelf (BookshelfService) shows: the titles read, in first-read order. */
    @Synchronized
    fun readTitles(): List<Int> = read.keys.toList()

    /** A chapter read in another viewer (the novel viewer, NovelService) counts as read too. */
    @Synchronized
    fun markRead(titleId: Int, chapterId: Int) {
        read.getOrPut(titleId) { mutableSetOf() }.add(chapterId)
    }

    @Synchronized
    fun votes(chapterId: Int) = votes[chapterId] ?: 0

    private fun pageUrls(id: Int, pages: Int) = (1..pages).map { "http://127.0.0.1:9/pages/$id/$it.png" }

    /**
     * The share URL is a loopback address made from the chapter or issue id, so a shared link
     * doesn't lead to the real site as the real server's would.
     */
    private fun Viewer.ViewerResponse.Builder.reader(titleId: Int, id: Int, name: String) = setIsBookmarked(isBookmarked(titleId))
        .setVoteCount(votes[id] ?: 0)
        .setCoin(top.coin())
        .setShareText(name)
        .setShareUrl("http://127.0.0.1:9/chapter/$id")

    /** A catalog volume: a magazine's issue or a comic volume of a title (volume detail's read). */
    private fun catalogVolume(id: Int): Triple<CatalogData.Title, CatalogData.Volume, (CatalogData.Volume) -> ProtoChapter> {
        val (title, volume) = issues.catalog.volume(id)
        return Triple(title, volume, if (title.genre == "MAGAZINE") issues::issueMessage else issues.catalog::volumeMessage)
    }

    private fun openIssue(request: Viewer.ViewerRequest): Viewer.ViewerResponse {
        val (magazine, issue, toMessage) = catalogVolume(request.chapterId)
        if (!request.isFree && !toMessage(issue).isLocked) {
            issues.catalog.purchase(PurchaseVolumeRequest.newBuilder().setVolumeId(issue.id).build())
        }
        val message = toMessage(issue)
        val pages = if (message.isLocked) issue.pages else issue.trialPages
        val next = magazine.volumes.getOrNull(magazine.volumes.indexOf(issue) + 1)
        return Viewer.ViewerResponse.newBuilder()
            .setChapter(message)
            .apply { if (next != null) setNextChapter(toMessage(next)) }
            .setTitleId(magazine.id)
            .setTitleName(magazine.name)
            .addAllPageUrls(pageUrls(issue.id, pages))
            .reader(magazine.id, issue.id, "${magazine.name} ${issue.name}")
            .addAllChapters(magazine.volumes.filter { it !== issue }.map { toMessage(it).toBuilder().setSubName(it.name).build() })
            .setIsComplete(magazine.complete)
            .build()
    }

    @Synchronized
    private fun open(request: Viewer.ViewerRequest): Viewer.ViewerResponse {
        val (title, chapter) = catalog.findChapter(request.chapterId) ?: return openIssue(request)
        if (chapter.consume != "FREE") catalog.purchaseChapter(PurchaseChapterRequest.newBuilder().setChapterId(chapter.id).build())
        val next = title.chapters.getOrNull(title.chapters.indexOf(chapter) + 1)
        return Viewer.ViewerResponse.newBuilder()
            .setChapter(catalog.chapterMessage(chapter, title))
            .apply { if (next != null) setNextChapter(catalog.chapterMessage(next, title)) }
            .setTitleId(title.id)
            .setTitleName(title.name)
            .addAllPageUrls(pageUrls(chapter.id, chapter.pages))
            .reader(title.id, chapter.id, "${title.name} ${chapter.name}")
            .addAllChapters(title.chapters.filter { it !== chapter }.map { catalog.chapterMessage(it, title) })
            .setIsComplete(title.complete)
            .build()
    }

    @Synchronized
    private fun close(request: Viewer.CloseRequest): Viewer.CloseResponse {
        val found = catalog.findChapter(request.chapterId)
        if (found == null) {
            val (magazine, issue, toMessage) = catalogVolume(request.chapterId)
            val popup = Viewer.CloseResponse.Popup.newBuilder().setGenre(toMessage(issue).genre)
                .setTitleId(magazine.id).setTitleName(magazine.name).setPopupType(PopupType.NONE)
            return Viewer.CloseResponse.newBuilder().setPopup(popup).build()
        }
        val (title, chapter) = found
        val popup = Viewer.CloseResponse.Popup.newBuilder()
            .setGenre(ProtoTitleGenre.valueOf("GENRE_${title.genre}")).setTitleId(title.id).setTitleName(title.name)
        if (request.isRead) {
            val done = read.getOrPut(title.id) { mutableSetOf() }.apply { add(chapter.id) }
            val needed = challenges.challenges.firstOrNull { it.type == "READ" && it.targetId == title.id }?.chapters ?: 0
            if (needed in 1..done.size && challengesGiven.add(title.id)) {
                popup.setPopupType(PopupType.CHALLENGE).setSubject("${needed}話読破チャレンジ達成")
            } else {
                popup.setPopupType(PopupType.valueOf(chapter.popup ?: "NONE")).setSubject(title.name)
            }
        }
        return Viewer.CloseResponse.newBuilder().setPopup(popup).build()
    }

    fun services(): List<BindableService> = listOf(
        object : ViewerServiceGrpc.ViewerServiceImplBase() {
            override fun getViewer(request: Viewer.ViewerRequest, observer: StreamObserver<Viewer.ViewerResponse>) =
                start.answer(observer) { open(request) }

            override fun close(request: Viewer.CloseRequest, observer: StreamObserver<Viewer.CloseResponse>) =
                start.answer(observer) { close(request) }

            override fun vote(request: Viewer.VoteRequest, observer: StreamObserver<Viewer.VoteResponse>) =
                start.answer(observer) {
                    synchronized(this@ViewerService) {
                        val id = catalog.chapter(request.chapterId).second.id
                        if (!voted.add(id)) throw Status.ALREADY_EXISTS.withDescription("投票済みです").asRuntimeException()
                        votes[id] = (votes[id] ?: 0) + 1
                        Viewer.VoteResponse.newBuilder().setVoteCount(votes.getValue(id)).build()
                    }
                }

            override fun bookmark(request: Viewer.BookmarkRequest, observer: StreamObserver<Viewer.BookmarkResponse>) =
                start.answer(observer) {
                    Viewer.BookmarkResponse.newBuilder()
                        .setIsBookmarked(catalog.bookmark(request.titleId, request.add).isBookmarked).build()
                }
        }
    )
}
