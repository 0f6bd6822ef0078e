package jp.co.obnoto.mangapark.stub

import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File
import proto.api.lab.CategoryResponse
import proto.api.lab.ContestResponse
import proto.api.lab.LabListRequest
import proto.api.lab.LabListServiceGrpc
import proto.api.lab.PickupResponse
import proto.api.lab.RankingResponse
import proto.api.lab.Title

/** Lab titles with their category, contest and this month's score (the "lab" part of radio.json). */
data class LabListData(val lab: Lab) {
    data class Lab(val titles: List<LabTitle>, val contests: List<Contest>)
    data class LabTitle(
        val id: Int, val name: String, val authorName: String, val thumbnailUrl: String, val description: String,
        val categoryId: Int, val category: String, val contestId: Int, val monthlyScore: Int, val pickup: Boolean
    )
    data class Contest(val id: Int, val name: String)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/radio.json"): LabListData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, LabListData::class.java) }
    }
}

/**
 * The lab title lists: the ranking by this month's score, a category's titles, a contest's
 * entries (NOT_FOUND for an unknown contest) and the pick-up titles.
 */
class LabListService(private val data: LabListData, private val start: StartService) {

    private fun LabListData.LabTitle.proto(): Title = Title.newBuilder()
        .setId(id).setName(name).setAuthorName(authorName).setThumbnailUrl(thumbnailUrl)
        .setDescription(description).setCategory(category)
        .build()

    private val titles get() = data.lab.titles

    fun services(): List<BindableService> = listOf(
        object : LabListServiceGrpc.LabListServiceImplBase() {
            override fun getMonthlyRanking(request: LabListRequest, observer: StreamObserver<RankingResponse>) =
                start.answer(observer) {
                    RankingResponse.newBuilder()
                        .addAllTitles(titles.sortedByDescending { it.monthlyScore }.map { it.proto() })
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
