package jp.co.obnoto.mangapark.stub

import api.proto.model.ProtoChapter
import api.proto.model.ProtoTitleGenre
import app.api.proto.volume.PurchaseVolumeRequest
import com.google.gson.Gson
import com.mangapark.viewer.Viewer
import com.mangapark.viewer.Viewer.CloseResponse.Popup.PopupType
import com.mangapark.viewer.ViewerServiceGrpc
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File

/** The viewer's data (stubs/server/data/viewer.json): titles (a [Title.complete] series has ended) and chapters. */
data class ViewerData(val titles: List<Title>, val chapters: List<Chapter>, val comments: List<Comment>? = null) {
    data class Title(val id: Int, val name: String, val genre: String, val challengeChapters: Int, val complete: Boolean = false)
    data class Chapter(
        val id: Int, val titleId: Int, val name: String, val pages: Int, val price: Int, val next: Int, val popup: String,
        val updateInfo: String? = null
    )
    data class Comment(val id: Int, val titleId: Int, val userName: String, val body: String, val likes: Int, val createdAt: Long)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/viewer.json"): ViewerData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, ViewerData::class.java) }
    }
}

/**
 * Opening, closing, voting and bookmarking in the viewer. Opening a paid chapter the reader does
 * not own spends its price in paid coins of the account's balance (TopShellService) (the chapters are paid-only, as Chapter's purchase rules
 * read them); without enough the call fails FAILED_PRECONDITION. Closing a read chapter names a popup: CHALLENGE once the reader
 * has finished the title's challenge number of chapters (once), else the chapter's own popup. A
 * reader votes once a chapter. Page images point at a loopback port nothing serves. A magazine
 * issue ([IssueService]) or a title's comic volume of catalog.json opens whole once bought, its first
 * trial pages on a free (trial) read; any other read buys it first as its page does (refused
 * FAILED_PRECONDITION when coins are short). Its end page lists the title's other issues or volumes.
 */
class ViewerService(
    private val data: ViewerData,
    private val start: StartService,
    private val top: TopShellService,
    private val issues: IssueService? = null
) {
    private val owned = HashSet<Int>()
    private val bookmarks = HashSet<Int>()
    private val votes = HashMap<Int, Int>()
    private val voted = HashSet<Int>()
    private val read = LinkedHashMap<Int, MutableSet<Int>>()
    private val challengesGiven = HashSet<Int>()

    @Synchronized
    fun isBookmarked(titleId: Int) = titleId in bookmarks

    /** How many of the title's chapters have been read to the end (ChallengeService's READ challenges). */
    @Synchronized
    fun readCount(titleId: Int) = read[titleId]?.size ?: 0

    /** What the bookshelf (BookshelfService) shows: the titles bookmarked, and read in first-read order. */
    @Synchronized
    fun bookmarkedTitles(): List<Int> = bookmarks.toList()

    @Synchronized
    fun readTitles(): List<Int> = read.keys.toList()

    /** A chapter read in another viewer (the novel viewer, NovelService) counts as read too. */
    @Synchronized
    fun markRead(titleId: Int, chapterId: Int) {
        read.getOrPut(titleId) { mutableSetOf() }.add(chapterId)
    }

    @Synchronized
    fun votes(chapterId: Int) = votes[chapterId] ?: 0

    private fun chapter(id: Int) = data.chapters.firstOrNull { it.id == id }
        ?: throw Status.NOT_FOUND.withDescription("no chapter $id").asRuntimeException()

    private fun title(id: Int) = data.titles.firstOrNull { it.id == id }
        ?: throw Status.NOT_FOUND.withDescription("no title $id").asRuntimeException()

    private fun ViewerData.Chapter.toProto(): ProtoChapter = ProtoChapter.newBuilder()
        .setId(id).setName(name).setCoinPrice(price).setFreePrice(price)
        .setGenre(ProtoTitleGenre.valueOf(title(titleId).genre))
        .setIsFree(price == 0)
        .setIsLocked(id in owned)
        .setConsumeType(if (price == 0) ProtoChapter.ConsumeType.FREE else ProtoChapter.ConsumeType.PAID_ONLY)
        .setUpdateInfo(updateInfo.orEmpty())
        .build()

    private fun pageUrls(id: Int, pages: Int) = (1..pages).map { "http://127.0.0.1:9/pages/$id/$it.png" }

    private fun Viewer.ViewerResponse.Builder.reader(titleId: Int, id: Int, name: String) = setIsBookmarked(titleId in bookmarks)
        .setVoteCount(votes[id] ?: 0)
        .setCoin(top.coin())
        .setShareText(name)
        .setShareUrl("http://127.0.0.1:9/chapter/$id")

    /** A catalog volume: a magazine's issue or a comic volume of a title (volume detail's read). */
    private fun catalogVolume(id: Int, issues: IssueService): Triple<CatalogData.Title, CatalogData.Volume, (CatalogData.Volume) -> ProtoChapter> {
        val (title, volume) = issues.catalog.volume(id)
        return Triple(title, volume, if (title.genre == "MAGAZINE") issues::issueMessage else issues.catalog::volumeMessage)
    }

    private fun openIssue(request: Viewer.ViewerRequest, issues: IssueService): Viewer.ViewerResponse {
        val (magazine, issue, toMessage) = catalogVolume(request.chapterId, issues)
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
            .addAllChapters(magazine.volumes.filter { it !== issue }.map(toMessage))
            .build()
    }

    @Synchronized
    private fun open(request: Viewer.ViewerRequest): Viewer.ViewerResponse {
        if (issues != null && data.chapters.none { it.id == request.chapterId }) return openIssue(request, issues)
        val chapter = chapter(request.chapterId)
        if (chapter.price > 0 && chapter.id !in owned) {
            top.spendPaid(chapter.price)
            owned += chapter.id
        }
        val title = title(chapter.titleId)
        return Viewer.ViewerResponse.newBuilder()
            .setChapter(chapter.toProto())
            .apply { if (chapter.next != 0) setNextChapter(chapter(chapter.next).toProto()) }
            .setTitleId(title.id)
            .setTitleName(title.name)
            .addAllPageUrls(pageUrls(chapter.id, chapter.pages))
            .reader(title.id, chapter.id, "${title.name} ${chapter.name}")
            .addAllChapters(data.chapters.filter { it.titleId == title.id && it.id != chapter.id }.map { it.toProto() })
            .setIsComplete(title.complete)
            .build()
    }

    @Synchronized
    private fun close(request: Viewer.CloseRequest): Viewer.CloseResponse {
        if (issues != null && data.chapters.none { it.id == request.chapterId }) {
            val (magazine, issue, toMessage) = catalogVolume(request.chapterId, issues)
            val popup = Viewer.CloseResponse.Popup.newBuilder().setGenre(toMessage(issue).genre)
                .setTitleId(magazine.id).setTitleName(magazine.name).setPopupType(PopupType.NONE)
            return Viewer.CloseResponse.newBuilder().setPopup(popup).build()
        }
        val chapter = chapter(request.chapterId)
        val title = title(chapter.titleId)
        val popup = Viewer.CloseResponse.Popup.newBuilder()
            .setGenre(ProtoTitleGenre.valueOf(title.genre)).setTitleId(title.id).setTitleName(title.name)
        if (request.isRead) {
            val done = read.getOrPut(title.id) { mutableSetOf() }.apply { add(chapter.id) }
            if (title.challengeChapters in 1..done.size && challengesGiven.add(title.id)) {
                popup.setPopupType(PopupType.CHALLENGE).setSubject("${title.challengeChapters}話読破チャレンジ達成")
            } else {
                popup.setPopupType(PopupType.valueOf(chapter.popup)).setSubject(title.name)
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
                        val id = chapter(request.chapterId).id
                        if (!voted.add(id)) throw Status.ALREADY_EXISTS.withDescription("投票済みです").asRuntimeException()
                        votes[id] = (votes[id] ?: 0) + 1
                        Viewer.VoteResponse.newBuilder().setVoteCount(votes.getValue(id)).build()
                    }
                }

            override fun bookmark(request: Viewer.BookmarkRequest, observer: StreamObserver<Viewer.BookmarkResponse>) =
                start.answer(observer) {
                    synchronized(this@ViewerService) {
                        title(request.titleId)
                        if (request.add) bookmarks += request.titleId else bookmarks -= request.titleId
                        Viewer.BookmarkResponse.newBuilder().setIsBookmarked(request.titleId in bookmarks).build()
                    }
                }
        }
    )
}
