package jp.co.obnoto.mangapark.stub

import api.proto.model.ProtoChapter
import api.proto.model.ProtoTitleGenre
import api.proto.radio.PlayRadioRequest
import api.proto.radio.PlayRadioResponse
import api.proto.radio.RadioDetailRequest
import api.proto.radio.RadioDetailResponse
import api.proto.radio.RadioIndex
import api.proto.radio.RadioSearchResponse
import api.proto.radio.RadioServiceGrpc
import api.proto.radio.SearchByActorNameRequest
import api.proto.radio2.RadioPlayerRequest
import api.proto.radio2.RadioPlayerResponse
import api.proto.radio2.RadioPlayerServiceGrpc
import api.proto.radio2.RadioTrack
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import java.io.File

/** Radio and voice-drama titles with their episodes (stubs/server/data/radio.json). */
data class RadioData(val titles: List<Title>) {
    data class Title(
        val id: Int, val genre: String, val title: String, val actorName: String, val initial: String,
        val description: String, val imageUrl: String, val themeColor: String, val backgroundColor: String,
        val chapters: List<Episode>, val characterContract: Boolean = false
    )
    data class Episode(val id: Int, val name: String, val subName: String, val price: Int, val releaseTime: Long, val mediaUrl: String)

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/radio.json"): RadioData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, RadioData::class.java) }
    }
}

/**
 * Radio detail, play and search by a voice actor's initial. An episode with a price is played only
 * once the device bought it, and buying spends the account's bonus coins first, then paid ones
 * ([Wallet]), refused (FAILED_PRECONDITION) when both together fall short.
 */
class RadioService(private val data: RadioData, private val start: StartService, private val wallet: Wallet = Wallet(TopData.load().coin)) {
    private val bought = HashMap<String, MutableSet<Int>>()

    private fun requireDevice(deviceId: String): String {
        if (deviceId.isEmpty()) throw Status.INVALID_ARGUMENT.withDescription("device_id is required").asRuntimeException()
        return deviceId
    }

    private fun isOpen(deviceId: String, episode: RadioData.Episode) =
        episode.price == 0 || episode.id in bought[deviceId].orEmpty()

    private fun RadioData.Title.protoGenre() =
        if (genre == "VOICE_DRAMA") ProtoTitleGenre.GENRE_VOICE_DRAMA else ProtoTitleGenre.GENRE_RADIO

    /** An open episode is FREE to play; a closed one can only be bought (bonus coins, then paid). */
    private fun chapter(deviceId: String, title: RadioData.Title, episode: RadioData.Episode): ProtoChapter {
        val open = isOpen(deviceId, episode)
        return ProtoChapter.newBuilder()
            .setId(episode.id)
            .setName(episode.name)
            .setSubName(episode.subName)
            .setImgUrl(title.imageUrl)
            .setConsumeType(if (open) ProtoChapter.ConsumeType.FREE else ProtoChapter.ConsumeType.NOT_AVAILABLE)
            .setPurchaseType(if (open) ProtoChapter.PurchaseType.NOT_AVAILABLE_P else ProtoChapter.PurchaseType.EVENT_POINT_P)
            .setCoinPrice(episode.price)
            .setIsPublished(true)
            .setIsFree(episode.price == 0)
            .setReleaseTime(episode.releaseTime)
            .setGenre(title.protoGenre())
            .setIsBoughtWithCoin(episode.price > 0)
            .build()
    }


    @Synchronized
    private fun detail(request: RadioDetailRequest): RadioDetailResponse {
        val title = data.titles.firstOrNull { it.id == request.titleId }
            ?: throw Status.NOT_FOUND.withDescription("no title ${request.titleId}").asRuntimeException()
        return RadioDetailResponse.newBuilder()
            .setTitleId(title.id)
            .setGenre(title.protoGenre())
            .setTitle(title.title)
            .setDescription(title.description)
            .setActorName(title.actorName)
            .setImageUrl(title.imageUrl)
            .setThemeColor(title.themeColor)
            .setBackgroundColor(title.backgroundColor)
            .addAllChapters(title.chapters.map { chapter(request.deviceId, title, it) })
            .setBalance(wallet.coin())
            .build()
    }

    private fun findEpisode(chapterId: Int): Pair<RadioData.Title, RadioData.Episode> {
        val title = data.titles.firstOrNull { t -> t.chapters.any { it.id == chapterId } }
            ?: throw Status.NOT_FOUND.withDescription("no episode $chapterId").asRuntimeException()
        return title to title.chapters.first { it.id == chapterId }
    }

    private fun buy(deviceId: String, episode: RadioData.Episode) {
        wallet.spend(episode.price, bonusFirst = true)
        bought.getOrPut(deviceId) { mutableSetOf() } += episode.id
    }

    @Synchronized
    private fun play(request: PlayRadioRequest): PlayRadioResponse {
        val deviceId = requireDevice(request.deviceId)
        val (title, episode) = findEpisode(request.chapterId)
        if (!isOpen(deviceId, episode)) {
            if (!request.isPurchase) throw Status.PERMISSION_DENIED.withDescription("not purchased").asRuntimeException()
            buy(deviceId, episode)
        }
        return PlayRadioResponse.newBuilder()
            .setChapter(chapter(deviceId, title, episode))
            .setMediaUrl(episode.mediaUrl)
            .setCoin(wallet.coin())
            .build()
    }

    /** The player's episode with all its title's episodes (media only for open ones); buys it first when asked. */
    @Synchronized
    private fun open(request: RadioPlayerRequest): RadioPlayerResponse {
        val deviceId = requireDevice(request.deviceId)
        val (title, episode) = findEpisode(request.chapterId)
        if (request.isPurchase && !isOpen(deviceId, episode)) buy(deviceId, episode)
        return RadioPlayerResponse.newBuilder()
            .setTitleId(title.id)
            .setGenre(title.protoGenre())
            .setTitle(title.title)
            .setThemeColor(title.themeColor)
            .setBackgroundColor(title.backgroundColor)
            .setChapterId(episode.id)
            .addAllTracks(title.chapters.map {
                // A locked episode is offered for its price, bonus coins first (the player's coin check).
                val open = isOpen(deviceId, it)
                val chapter = chapter(deviceId, title, it).let { c ->
                    if (open) c else c.toBuilder().setConsumeType(ProtoChapter.ConsumeType.EVENT_POINT).setFreePrice(it.price).build()
                }
                RadioTrack.newBuilder().setChapter(chapter).setMediaUrl(if (open) it.mediaUrl else "").build()
            })
            .setCoin(wallet.coin())
            .setIsCharacterContract(title.characterContract)
            .build()
    }

    private fun search(request: SearchByActorNameRequest): RadioSearchResponse =
        RadioSearchResponse.newBuilder()
            .addAllRadios(data.titles.filter { it.initial == request.initialChar.name }.map {
                RadioIndex.newBuilder()
                    .setRadioId(it.id)
                    .setGenre(it.protoGenre())
                    .setName(it.title)
                    .setActorName(it.actorName)
                    .setThumbnailUrl(it.imageUrl)
                    .build()
            })
            .build()

    fun services(): List<BindableService> = listOf(
        object : RadioServiceGrpc.RadioServiceImplBase() {
            override fun getDetail(request: RadioDetailRequest, observer: StreamObserver<RadioDetailResponse>) =
                start.answer(observer) { detail(request) }

            override fun play(request: PlayRadioRequest, observer: StreamObserver<PlayRadioResponse>) =
                start.answer(observer) { play(request) }

            override fun searchByActorName(request: SearchByActorNameRequest, observer: StreamObserver<RadioSearchResponse>) =
                start.answer(observer) { search(request) }
        },
        object : RadioPlayerServiceGrpc.RadioPlayerServiceImplBase() {
            override fun open(request: RadioPlayerRequest, observer: StreamObserver<RadioPlayerResponse>) =
                start.answer(observer) { open(request) }
        },
        ChapterCommentService(start).service()
    )
}
