package jp.co.obnoto.mangapark.stub

import io.grpc.BindableService
import io.grpc.Server
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the app's back end (a server that can't be had here): a real gRPC server over the
 * app's .proto files on a loopback socket, each area's services computing replies from the data
 * file it ships and the calls made so far. Port 0 picks a free port ([port] after [start]).
 */
class ParkStubServer(
    private val requestedPort: Int = 0,
    val start: StartService = StartService(StartData.load()),
    val wallet: Wallet = Wallet(TopData.load().coin),
    val catalog: CatalogService = CatalogService(CatalogData.load(), wallet),
    val top: TopShellService = TopShellService(TopData.load(), start, wallet),
    val issues: IssueService = IssueService(CatalogData.load(), catalog, start),
    val viewer: ViewerService = ViewerService(start, top, issues),
    val comments: CommentService = CommentService(ViewerData.load(), catalog, start),
    val radio: RadioService = RadioService(RadioData.load(), start, wallet),
    val gravure: GravureService = GravureService(GravureData.load(), start),
    val settings: SettingsService = SettingsService(SettingsData.load(), start),
    val billing: BillingService = BillingService(BillingData.load(), start, wallet),
    val search: TitleSearchService = TitleSearchService(SearchData.load(), CatalogData.load(), catalog, start),
    val bookshelf: BookshelfService = BookshelfService(CatalogData.load(), viewer, catalog, start),
    val tabs: TabsService = TabsService(TabsData.load(), CatalogData.load(), GravureData.load(), RadioData.load(), start),
    val challenges: ChallengeService = ChallengeService(ChallengeData.load(), start, viewer, wallet),
    val novel: NovelService = NovelService(NovelData.load(), CatalogData.load(), catalog, viewer, start),
    private val host: String = "127.0.0.1"
) : AutoCloseable {
    private var server: Server? = null

    val port: Int get() = checkNotNull(server) { "not started" }.port
    val address: String get() = "$host:$port"

    private fun services(): List<BindableService> = start.services() + catalog.services(start) +
        viewer.services() + top.services() + radio.services() + gravure.services() + settings.services() +
        search.services() + bookshelf.services() + MangaTopSections().services(start) + tabs.services() +
        LabListService(TabsData.load(), CatalogData.load(), start).services() +
        StoreTabService(StoreTabData.load(), CatalogData.load(), catalog, start).services() +
        billing.services() +
        issues.services() + SpecialService(SpecialData.load(), CatalogData.load(), catalog, viewer, start).services() +
        SubscriptionService(SubscriptionData.load(), start).services() +
        TutorialAdService(TutorialAdData.load(), CatalogData.load(), catalog).services(start) +
        comments.services() + challenges.services() +
        StoreListService(StoreListData.load(), StoreTabData.load(), CatalogData.load(), catalog, wallet).services(start) +
        novel.services()

    fun start(): ParkStubServer {
        server = NettyServerBuilder.forAddress(InetSocketAddress(host, requestedPort))
            .apply { services().forEach { addService(it) } }
            .build()
            .start()
        return this
    }

    fun awaitTermination() = checkNotNull(server).awaitTermination()

    override fun close() {
        server?.let {
            it.shutdownNow()
            it.awaitTermination(5, TimeUnit.SECONDS)
        }
    }

    companion object {
        /**
         * Standalone, until killed: `mvn -q test-compile exec:java -Dexec.classpathScope=test
         * -Dexec.mainClass=jp.co.obnoto.mangapark.stub.ParkStubServer -Dstub.port=50051`
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = System.getProperty("stub.port", "50051").toInt()
            val server = ParkStubServer(port).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.close() })
            println("ParkStubServer listening on ${server.address}")
            server.awaitTermination()
        }
    }
}
