package jp.co.obnoto.mangapark.stub

import api.proto.model.ProtoTitleGenre
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.stub.StreamObserver
import java.io.File
import network.api.model.TitleIndexList
import network.api.model.TitleSearchRequest
import network.api.model.TitleSearchServiceGrpc
import network.api.model.TitleType
import proto.model.title.TitleCategory

/**
 * What search knows of catalog.json's titles beyond it, by their ids (stubs/server/data/search.json):
 * search genres (tag codes, as top.json's genres), bookmark count, last update (yyyymmdd) and the
 * zenwa and new-series flags. A title it doesn't name has none of them.
 */
data class SearchData(val titles: List<Title>) {
    data class Title(
        val id: Int, val tags: List<Int> = emptyList(), val bookmarks: Int = 0, val updated: Int = 0,
        val zenkanAndEnd: Boolean = false, val newSeries: Boolean = false
    )

    fun title(id: Int) = titles.firstOrNull { it.id == id } ?: Title(id)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/search.json"): SearchData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, SearchData::class.java) }
    }
}

/**
 * Title search over catalog.json's titles: every set field of the request narrows them (keyword in
 * name, author or description; kind of title, COMIC being the titles sold in volumes, answered as
 * comics, magazines left out; same author as a title, the title itself left out; search genre;
 * reader category; zenwa; new series), sorted newest or most bookmarked first, then paged by offset
 * and limit (0: all).
 */
class TitleSearchService(
    private val data: SearchData,
    private val catalogData: CatalogData,
    private val catalog: CatalogService,
    private val start: StartService
) {

    fun search(request: TitleSearchRequest): TitleIndexList {
        val author = catalogData.titles.firstOrNull { it.id == request.sameAuthorTitleId }?.author
        val comic = request.titleType == TitleType.COMIC
        val found = catalogData.titles.filter { t ->
            val s = data.title(t.id)
            (request.keyword.isBlank() || listOf(t.name, t.author, t.description).any { it.contains(request.keyword.trim(), ignoreCase = true) }) &&
                (request.titleType == TitleType.TITLE_TYPE_NONE || t.genre == request.titleType.name ||
                    (comic && t.volumes.isNotEmpty() && t.genre != "MAGAZINE")) &&
                (request.sameAuthorTitleId == 0 || (t.author == author && t.id != request.sameAuthorTitleId)) &&
                (request.tagId == 0 || request.tagId in s.tags) &&
                (request.category == TitleCategory.GENERAL || request.category.name in t.categories) &&
                (!request.zenkanAndEnd || s.zenkanAndEnd) &&
                (!request.newSeries || s.newSeries)
        }.sortedByDescending { data.title(it.id).let { s -> if (request.sort == "POPULAR") s.bookmarks else s.updated } }
        val page = found.drop(request.offset).let { if (request.limit > 0) it.take(request.limit) else it }
        return TitleIndexList.newBuilder().setTotal(found.size).addAllTitles(page.map { t ->
            catalog.titleIndex(t).toBuilder().setBookmarks(data.title(t.id).bookmarks)
                .apply { if (comic) setGenre(ProtoTitleGenre.GENRE_COMIC) }.build()
        }).build()
    }

    fun services(): List<BindableService> = listOf(
        object : TitleSearchServiceGrpc.TitleSearchServiceImplBase() {
            override fun search(request: TitleSearchRequest, observer: StreamObserver<TitleIndexList>) =
                start.answer(observer) { search(request) }
        }
    )
}
