package jp.co.obnoto.mangapark.stub

import api.proto.model.ProtoChapter
import api.proto.model.ProtoTitleGenre
import app.api.proto.issue.IssueColorScheme
import app.api.proto.issue.IssueDetailRequest
import app.api.proto.issue.IssueDetailResponse
import app.api.proto.issue.IssueListRequest
import app.api.proto.issue.IssueListResponse
import app.api.proto.issue.IssueServiceGrpc
import app.api.proto.issue.PurchaseIssueRequest
import app.api.proto.issue.PurchaseIssueResponse
import app.api.proto.volume.PurchaseVolumeRequest
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver

/**
 * Magazine issues: the MAGAZINE titles of catalog.json, whose "volumes" are their issues. Buying an
 * issue goes through [CatalogService.purchase] (the [Wallet] checks and takes the coins, and the
 * purchase is kept with the bought volumes, so the bookshelf lists it); a bought issue is answered
 * locked-in (is_locked). An issue's page shows the magazine's other issues, the titles sharing its
 * tags and the other titles as recommendations.
 */
class IssueService(private val data: CatalogData, val catalog: CatalogService, private val start: StartService) {
    private val magazines get() = data.titles.filter { it.genre == MAGAZINE }

    private fun magazine(id: Int) = magazines.firstOrNull { it.id == id }
        ?: throw Status.NOT_FOUND.withDescription("no magazine $id").asRuntimeException()

    fun issue(id: Int) = magazines.firstNotNullOfOrNull { t -> t.volumes.firstOrNull { it.id == id }?.let { t to it } }
        ?: throw Status.NOT_FOUND.withDescription("no issue $id").asRuntimeException()

    private fun colors(t: CatalogData.Title) = IssueColorScheme.newBuilder()
        .setMainColor(t.theme.background).setSubColor(t.theme.accent).setTextColor(t.theme.text).setBackgroundColor(t.theme.background)
        .build()

    fun issueMessage(v: CatalogData.Volume): ProtoChapter = ProtoChapter.newBuilder()
        .setId(v.id).setName(v.name).setGenre(ProtoTitleGenre.GENRE_MAGAZINE)
        .setConsumeType(ProtoChapter.ConsumeType.NOT_AVAILABLE)
        .setPurchaseType(ProtoChapter.PurchaseType.valueOf(v.purchase))
        .setCoinPrice(v.price)
        .setIsBoughtWithCoin(true)
        .setIsLocked(v.id in catalog.purchasedVolumes())
        .build()

    private fun list(request: IssueListRequest): IssueListResponse {
        val t = magazine(request.titleId)
        return IssueListResponse.newBuilder()
            .setTitleId(t.id).setCode("M${t.id}").setMessage(t.description).setColorScheme(colors(t))
            .addAllIssues(t.volumes.map(::issueMessage))
            .setPoint(catalog.coin().run { bonus + paid })
            .build()
    }

    private fun detail(request: IssueDetailRequest): IssueDetailResponse {
        val (t, v) = issue(request.issueId)
        val others = data.titles.filter { it.genre != MAGAZINE }
        val component = others.filter { it.tags.any(t.tags::contains) }
        return IssueDetailResponse.newBuilder()
            .setTitleId(t.id).setTitleName(t.name).setAuthorName(t.author).setDescription(t.description)
            .setIssue(issueMessage(v)).setColorScheme(colors(t))
            .addAllNextIssues(t.volumes.filter { it.id != v.id }.map(::issueMessage))
            .addAllComponentTitles(component.map(catalog::titleIndex))
            .addAllRecommendedTitles((others - component.toSet()).map(catalog::titleIndex))
            .build()
    }

    fun purchase(request: PurchaseIssueRequest): PurchaseIssueResponse {
        val (_, v) = issue(request.issueId)
        val bought = catalog.purchase(PurchaseVolumeRequest.newBuilder().setVolumeId(v.id).build())
        return PurchaseIssueResponse.newBuilder().setIssue(issueMessage(v)).setCoin(bought.coin).build()
    }

    fun services(): List<BindableService> = listOf(
        object : IssueServiceGrpc.IssueServiceImplBase() {
            override fun getIssueList(request: IssueListRequest, observer: StreamObserver<IssueListResponse>) =
                start.answer(observer) { list(request) }

            override fun getIssueDetail(request: IssueDetailRequest, observer: StreamObserver<IssueDetailResponse>) =
                start.answer(observer) { detail(request) }

            override fun purchaseIssue(request: PurchaseIssueRequest, observer: StreamObserver<PurchaseIssueResponse>) =
                start.answer(observer) { purchase(request) }
        }
    )

    companion object {
        private const val MAGAZINE = "MAGAZINE"
    }
}
