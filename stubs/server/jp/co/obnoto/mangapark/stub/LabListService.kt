package jp.co.obnoto.mangapark.stub

import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import proto.api.lab.CategoryResponse
import proto.api.lab.ContestResponse
import proto.api.lab.LabListRequest
import proto.api.lab.LabListServiceGrpc
import proto.api.lab.PickupResponse
import proto.api.lab.RankingResponse
import proto.api.lab.Title

/**
 * The lab title lists (tabs.json's lab, catalog.json's titles): the ranking by votes, a category's
 * titles, a contest's entries (NOT_FOUND for an unknown contest) and the pick-up titles.
 */
class LabListService(private val data: TabsData, private val catalog: CatalogData, private val start: StartService) {

    private fun TabsData.LabTitle.proto(): Title = catalog.titles.first { it.id == id }.let { t ->
        Title.newBuilder()
            .setId(id).setName(t.name).setAuthorName(t.author).setThumbnailUrl("http://127.0.0.1/lab/$id.png")
            .setDescription(t.description).setCategory(data.lab.categories.firstOrNull { it.id == categoryId }?.title.orEmpty())
            .build()
    }

    private val titles get() = data.lab.titles

    fun services(): List<BindableService> = listOf(
        object : LabListServiceGrpc.LabListServiceImplBase() {
            override fun getMonthlyRanking(request: LabListRequest, observer: StreamObserver<RankingResponse>) =
                start.answer(observer) {
                    RankingResponse.newBuilder()
                        .addAllTitles(titles.sortedByDescending { it.votes }.map { it.proto() })
                        .build()
                }

            override fun getIndexCategory(request: LabListRequest, observer: StreamObserver<CategoryResponse>) =
                start.answer(observer) {
                    CategoryResponse.newBuilder()
                        .addAllTitles(titles.filter { it.categoryId == request.id }.map { it.proto() })
                        .build()
                }

            override fun getIndexContest(request: LabListRequest, observer: StreamObserver<ContestResponse>) =
                start.answer(observer) {
                    val contest = data.lab.contests.firstOrNull { it.id == request.id }
                        ?: throw Status.NOT_FOUND.withDescription("no contest ${request.id}").asRuntimeException()
                    ContestResponse.newBuilder()
                        .setContestName(contest.name)
                        .addAllTitles(titles.filter { it.contestId == contest.id }.map { it.proto() })
                        .build()
                }

            override fun getIndexPickup(request: LabListRequest, observer: StreamObserver<PickupResponse>) =
                start.answer(observer) {
                    PickupResponse.newBuilder().addAllTitles(titles.filter { it.pickup }.map { it.proto() }).build()
                }
        }
    )
}
