package jp.co.obnoto.mangapark.stub

import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File
import proto.api.park.Coin
import proto.api.park.CoinRequest
import proto.api.park.LastReadIndexRequest
import proto.api.park.LastReadIndexResponse
import proto.api.park.MovieReward
import proto.api.park.ParkResponse
import proto.api.park.TopShellServiceGrpc
import proto.model.search.Common
import proto.model.search.Genre
import proto.model.search.GenreListRequest
import proto.model.search.GenreListResponse
import proto.model.search.SearchServiceGrpc

/** The top shell's data (stubs/server/data/top.json): the balance, the movie rewards, the read log, the genres. */
data class TopData(
    val coin: CoinData,
    val movieRewardsPerDay: Int,
    val movieRewardBonus: Int,
    val readLog: List<String>,
    val genres: Map<String, List<GenreData>>
) {
    data class CoinData(val free: Int, val bonus: Int, val paid: Int)
    data class GenreData(val name: String, val code: Int)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/top.json"): TopData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, TopData::class.java) }
    }
}

/**
 * The coin balance, rewarded movies and read log of the one account, and the search genres. A
 * watched movie adds the bonus while the day's rewards last and is rejected after; a cancelled one
 * grants nothing and leaves the rewards as they were.
 */
class TopShellService(private val data: TopData, private val start: StartService, private val wallet: Wallet = Wallet(data.coin)) {
    private var rewardsLeft = data.movieRewardsPerDay

    @Synchronized
    fun coin(): Coin = wallet.coin()

    @Synchronized
    private fun finishMovieReward(request: MovieReward): ParkResponse {
        val result = when {
            request.status == MovieReward.MovieRewardStatus.CANCELED -> ParkResponse.RewardResult.PENDING
            rewardsLeft > 0 -> {
                rewardsLeft--
                wallet.addBonus(data.movieRewardBonus)
                ParkResponse.RewardResult.GRANTED
            }
            else -> ParkResponse.RewardResult.REJECTED
        }
        return ParkResponse.newBuilder().setRewardResult(result).setCoin(coin()).build()
    }

    private fun genres(request: GenreListRequest): GenreListResponse {
        val genres = data.genres[request.genre]
            ?: throw Status.NOT_FOUND.withDescription("no genres for ${request.genre}").asRuntimeException()
        return GenreListResponse.newBuilder()
            .addAllGenres(genres.map { Genre.newBuilder().setName(it.name).setCode(it.code).build() })
            .setCommon(Common.newBuilder().setReceive(Coin.getDefaultInstance()))
            .build()
    }

    fun services(): List<BindableService> = listOf(
        object : TopShellServiceGrpc.TopShellServiceImplBase() {
            override fun didFinishMovieReward(request: MovieReward, observer: StreamObserver<ParkResponse>) =
                start.answer(observer) { finishMovieReward(request) }

            override fun getCoin(request: CoinRequest, observer: StreamObserver<Coin>) =
                start.answer(observer) { coin() }

            override fun getLastReadIndex(request: LastReadIndexRequest, observer: StreamObserver<LastReadIndexResponse>) =
                start.answer(observer) { LastReadIndexResponse.newBuilder().addAllTitleNames(data.readLog).build() }
        },
        object : SearchServiceGrpc.SearchServiceImplBase() {
            override fun getGenreList(request: GenreListRequest, observer: StreamObserver<GenreListResponse>) =
                start.answer(observer) { genres(request) }
        }
    )
}
