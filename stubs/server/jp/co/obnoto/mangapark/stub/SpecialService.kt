package jp.co.obnoto.mangapark.stub

import app.api.proto.special.SpecialRequest
import app.api.proto.special.SpecialResponse
import app.api.proto.special.SpecialServiceGrpc
import app.api.proto.special.SpecialTitle
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File

/** The special feature pages (stubs/server/data/special.json); their titles are catalog.json's, named by id. */
data class SpecialData(val specials: List<Special>) {
    data class Entry(val titleId: Int, val comment: String)
    data class Special(
        val id: Int, val title: String, val description: String, val mainVisualUrl: String, val colorCode: String, val titles: List<Entry>
    )

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/special.json"): SpecialData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, SpecialData::class.java) }
    }
}

/**
 * A special page with its titles; each title's favourite state is the viewer's bookmark
 * ([ViewerService]), which the page adds and removes through the viewer's bookmark call.
 */
class SpecialService(
    private val data: SpecialData,
    private val catalogData: CatalogData,
    private val catalog: CatalogService,
    private val viewer: ViewerService,
    private val start: StartService
) {
    private fun special(request: SpecialRequest): SpecialResponse {
        val s = data.specials.firstOrNull { it.id == request.specialId }
            ?: throw Status.NOT_FOUND.withDescription("no special ${request.specialId}").asRuntimeException()
        return SpecialResponse.newBuilder()
            .setId(s.id).setTitle(s.title).setDescription(s.description).setMainVisualUrl(s.mainVisualUrl).setColorCode(s.colorCode)
            .addAllTitles(s.titles.mapNotNull { e ->
                catalogData.titles.firstOrNull { it.id == e.titleId }?.let { t ->
                    SpecialTitle.newBuilder().setComment(e.comment)
                        .setTitle(catalog.titleIndex(t).toBuilder().setBookmarking(viewer.isBookmarked(t.id))).build()
                }
            })
            .build()
    }

    fun services(): List<BindableService> = listOf(
        object : SpecialServiceGrpc.SpecialServiceImplBase() {
            override fun getSpecial(request: SpecialRequest, observer: StreamObserver<SpecialResponse>) =
                start.answer(observer) { special(request) }
        }
    )
}
