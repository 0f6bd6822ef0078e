package jp.co.obnoto.mangapark.stub

import api.proto.model.ProtoTitleGenre
import com.google.gson.Gson
import io.grpc.BindableService
import io.grpc.Status
import io.grpc.stub.StreamObserver
import proto.api.challenge.ChallengeListRequest
import proto.api.challenge.ChallengeListResponse
import proto.api.challenge.ChallengeServiceGrpc
import proto.api.challenge.ProtoChallenge
import proto.api.challenge.ReceiveIncentiveRequest
import proto.api.challenge.ReceiveIncentiveResponse
import java.io.File

/** The reader's challenges (stubs/server/data/challenge.json). */
data class ChallengeData(val challenges: List<ChallengeItem>) {
    /** [chapters]: how many of the target title's chapters a READ challenge asks for. */
    data class ChallengeItem(
        val id: Int, val name: String, val description: String, val type: String, val coin: Int,
        val targetType: String, val genre: String, val targetId: Int, val chapters: Int
    )

    companion object {
        fun load(path: String = System.getProperty("stub.data", "stubs/server/data") + "/challenge.json"): ChallengeData =
            File(path).reader(Charsets.UTF_8).use { Gson().fromJson(it, ChallengeData::class.java) }
    }
}

/**
 * The challenges and their incentives. A challenge is DONE by what was done so far: LOGIN at once
 * (the account is signed in), READ once the viewer has read its number of the target title's
 * chapters, COIN_PURCHASE once the Wallet was credited paid coins. A DONE challenge's incentive is
 * received once: its bonus coins go to the Wallet and it becomes RECEIVED.
 */
class ChallengeService(
    private val data: ChallengeData,
    private val start: StartService,
    private val viewer: ViewerService,
    private val wallet: Wallet
) {
    private val received = HashSet<Int>()

    private fun status(item: ChallengeData.ChallengeItem): ProtoChallenge.Status = when {
        item.id in received -> ProtoChallenge.Status.RECEIVED
        when (item.type) {
            "LOGIN" -> true
            "READ" -> viewer.readCount(item.targetId) >= item.chapters
            "COIN_PURCHASE" -> wallet.movements().any { it.paid > 0 }
            else -> false
        } -> ProtoChallenge.Status.DONE
        else -> ProtoChallenge.Status.IN_PROGRESS
    }

    private fun ChallengeData.ChallengeItem.toProto(): ProtoChallenge = ProtoChallenge.newBuilder()
        .setId(id).setName(name).setDescription(description).setType(ProtoChallenge.Type.valueOf(type))
        .setStatus(status(this)).setCoin(coin).setTargetType(ProtoChallenge.TargetType.valueOf(targetType))
        .setGenre(ProtoTitleGenre.valueOf(genre)).setTargetId(targetId).build()

    @Synchronized
    private fun receive(challengeId: Int): ReceiveIncentiveResponse {
        val item = data.challenges.firstOrNull { it.id == challengeId }
            ?: throw Status.NOT_FOUND.withDescription("no challenge $challengeId").asRuntimeException()
        if (status(item) != ProtoChallenge.Status.DONE) {
            throw Status.FAILED_PRECONDITION.withDescription(NOT_RECEIVABLE).asRuntimeException()
        }
        received += item.id
        wallet.addBonus(item.coin)
        return ReceiveIncentiveResponse.newBuilder().setChallenge(item.toProto()).build()
    }

    fun services(): List<BindableService> = listOf(
        object : ChallengeServiceGrpc.ChallengeServiceImplBase() {
            override fun getChallengeList(request: ChallengeListRequest, observer: StreamObserver<ChallengeListResponse>) =
                start.answer(observer) {
                    synchronized(this@ChallengeService) {
                        ChallengeListResponse.newBuilder().addAllChallenges(data.challenges.map { it.toProto() }).build()
                    }
                }

            override fun receiveChallengeIncentive(request: ReceiveIncentiveRequest, observer: StreamObserver<ReceiveIncentiveResponse>) =
                start.answer(observer) { receive(request.challengeId) }
        }
    )

    companion object {
        const val NOT_RECEIVABLE = "このチャレンジの報酬は受け取れません"
    }
}
