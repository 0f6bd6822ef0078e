package jp.co.obnoto.mangapark.stub

import api.proto.model.ProtoTitleGenre
import app.api.proto.ApiTitleIndex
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
 * The searchable titles (stubs/server/data/search.json): genre, reader category, search genres
 * (tag codes, as top.json's genres), bookmark count, last update (yyyymmdd) and the zenwa and
 * new-series flags.
 */
data class SearchData(val titles: List<Title>) {
    data class Title(
        val id: Int, val genre: String, val name: String, val author: String, val description: String,
        val category: String, val tags: List<Int>, val bookmarks: Int, val updated: Int,
        val zenkanAndEnd: Boolean, val newSeries: Boolean
    )

    fun title(id: Int) = titles.firstOrNull { it.id == id }

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/search.json"): SearchData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, SearchData::class.java) }
    }
}

/** A search result's title message. */
fun SearchData.Title.toIndex(): ApiTitleIndex = ApiTitleIndex.newBuilder()
    .setId(id).setGenre(ProtoTitleGenre.valueOf("GENRE_$genre")).setName(name).setAuthor(author)
    .setDescription(description).setBookmarks(bookmarks)
    .build()

/**
 * Title search: every set field of the request narrows the titles (keyword in name, author or
 * description; kind of title; same author as a title, the title itself left out; search genre;
 * reader category; zenwa; new series), sorted newest or most bookmarked first, then paged by
 * offset and limit (0: all).
 */
class TitleSearchService(private val data: SearchData, private val start: StartService) {

    fun search(request: TitleSearchRequest): TitleIndexList {
        val author = data.title(request.sameAuthorTitleId)?.author
        val found = data.titles.filter { t ->
            (request.keyword.isBlank() || listOf(t.name, t.author, t.description).any { it.contains(request.keyword.trim(), ignoreCase = true) }) &&
                (request.titleType == TitleType.TITLE_TYPE_NONE || t.genre == request.titleType.name) &&
                (request.sameAuthorTitleId == 0 || (t.author == author && t.id != request.sameAuthorTitleId)) &&
                (request.tagId == 0 || request.tagId in t.tags) &&
                (request.category == TitleCategory.GENERAL || t.category == request.category.name) &&
                (!request.zenkanAndEnd || t.zenkanAndEnd) &&
                (!request.newSeries || t.newSeries)
        }.sortedByDescending { if (request.sort == "POPULAR") it.bookmarks else it.updated }
        val page = found.drop(request.offset).let { if (request.limit > 0) it.take(request.limit) else it }
        return TitleIndexList.newBuilder().addAllTitles(page.map { it.toIndex() }).setTotal(found.size).build()
    }

    fun services(): List<BindableService> = listOf(
        object : TitleSearchServiceGrpc.TitleSearchServiceImplBase() {
            override fun search(request: TitleSearchRequest, observer: StreamObserver<TitleIndexList>) =
                start.answer(observer) { search(request) }
        }
    )
}
