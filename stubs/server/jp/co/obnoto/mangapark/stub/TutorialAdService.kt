package jp.co.obnoto.mangapark.stub

import app.api.proto.tutorialad.RecommendedTitle
import app.api.proto.tutorialad.TutorialTitleServiceGrpc
import app.api.proto.tutorialad.TutorialTitlesRequest
import app.api.proto.tutorialad.TutorialTitlesResponse
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File

/** The tutorial's recommendations (stubs/server/data/tutorialad.json): per target, catalog title ids in the order shown. */
data class TutorialAdData(val targets: Map<String, List<Int>>) {
    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/tutorialad.json"): TutorialAdData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, TutorialAdData::class.java) }
    }
}

/** Answers a target's recommended titles from the catalog; an unknown target is NOT_FOUND. */
class TutorialAdService(private val data: TutorialAdData, private val catalogData: CatalogData, private val catalog: CatalogService) {
    fun titles(request: TutorialTitlesRequest): TutorialTitlesResponse {
        val ids = data.targets[request.target]
            ?: throw Status.NOT_FOUND.withDescription("no recommendations for ${request.target}").asRuntimeException()
        val titles = ids.mapNotNull { id -> catalogData.titles.firstOrNull { it.id == id } }
        return TutorialTitlesResponse.newBuilder()
            .addAllTitles(titles.map { RecommendedTitle.newBuilder().setKey("${request.target}_${it.id}").setTitle(catalog.titleIndex(it)).build() })
            .build()
    }

    fun services(start: StartService): List<BindableService> = listOf(
        object : TutorialTitleServiceGrpc.TutorialTitleServiceImplBase() {
            override fun getTutorialTitles(request: TutorialTitlesRequest, observer: StreamObserver<TutorialTitlesResponse>) =
                start.answer(observer) { titles(request) }
        }
    )
}
