package jp.co.obnoto.mangapark.stub

import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File
import proto.api.park.Coin
import protocol.api.response.GravureBanner
import protocol.api.response.GravureChapter
import protocol.api.response.GravureCommon
import protocol.api.response.GravureDetailRequest
import protocol.api.response.GravureDetailResponse
import protocol.api.response.GravureServiceGrpc

/** Gravure models with their video chapters and banners (stubs/server/data/gravure.json). */
data class GravureData(val idols: List<Idol>) {
    data class Idol(val name: String, val threeSize: String, val description: String, val banners: List<Banner>, val chapters: List<Chapter>)
    data class Banner(val id: Int, val imageUrl: String, val url: String)
    data class Chapter(val id: Int, val title: String, val imgUrl: String, val updatedAt: Long, val playlistUrl: String)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/gravure.json"): GravureData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, GravureData::class.java) }
    }
}

/** A gravure chapter's detail: its playlist, its model's profile, the model's other chapters. */
class GravureService(private val data: GravureData, private val start: StartService) {

    private fun GravureData.Chapter.toProto() =
        GravureChapter.newBuilder().setId(id).setTitle(title).setImgUrl(imgUrl).setUpdatedAt(updatedAt).build()

    private fun detail(request: GravureDetailRequest): GravureDetailResponse {
        val idol = data.idols.firstOrNull { i -> i.chapters.any { it.id == request.chapterId } }
            ?: throw Status.NOT_FOUND.withDescription("no chapter ${request.chapterId}").asRuntimeException()
        val chapter = idol.chapters.first { it.id == request.chapterId }
        return GravureDetailResponse.newBuilder()
            .setThisChapter(chapter.toProto())
            .setName(idol.name)
            .setThreeSize(idol.threeSize)
            .setDescription(idol.description)
            .addAllEvents(idol.banners.map { GravureBanner.newBuilder().setId(it.id).setImageUrl(it.imageUrl).setUrl(it.url).build() })
            .setPlaylistUrl(chapter.playlistUrl)
            .setCommon(GravureCommon.newBuilder().setReceive(Coin.getDefaultInstance()))
            .addAllChapters(idol.chapters.filter { it.id != chapter.id }.map { it.toProto() })
            .build()
    }

    fun services(): List<BindableService> = listOf(
        object : GravureServiceGrpc.GravureServiceImplBase() {
            override fun getDetail(request: GravureDetailRequest, observer: StreamObserver<GravureDetailResponse>) =
                start.answer(observer) { detail(request) }
        }
    )
}
