/*
 * Wraps three blocking gRPC services in Singles: radio detail, play and actor search; the radio
 * player; and episode comments. Every call builds a fresh stub with its own deadline inside
 * fromCallable, so nothing runs until subscription, and the call then blocks the subscribing
 * thread. Calls that identify the device read its id from DeviceRepository at that moment; the
 * comment calls send no device id.
 */
package jp.co.obnoto.mangapark.repository.grpc

import api.proto.radio.PlayRadioRequest
import api.proto.radio.PlayRadioResponse
import api.proto.radio.RadioDetailRequest
import api.proto.radio.RadioDetailResponse
import api.proto.radio.RadioSearchResponse
import api.proto.radio.RadioServiceGrpc
import api.proto.radio.SearchByActorNameRequest
import api.proto.radio2.ChapterCommentActionRequest
import api.proto.radio2.ChapterCommentActionResponse
import api.proto.radio2.ChapterCommentListRequest
import api.proto.radio2.ChapterCommentListResponse
import api.proto.radio2.ChapterCommentPostRequest
import api.proto.radio2.ChapterCommentServiceGrpc
import api.proto.radio2.RadioPlayerRequest
import api.proto.radio2.RadioPlayerResponse
import api.proto.radio2.RadioPlayerServiceGrpc
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository

/** Seiyu radio and voice drama calls; a failed call ends the Single with StatusRuntimeException. */
class RadioRepository(private val apiClient: ApiClient, private val deviceRepository: DeviceRepository) {

    /**
     * The radio service stub; built per call, so each request's deadline starts when that request
     * is made.
     */
    private fun stub() = RadioServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /**
     * Sends the device id with the title, read when the Single runs rather than when it is
     * created.
     */
    fun getDetail(titleId: Int): Single<RadioDetailResponse> = Single.fromCallable {
        stub().getDetail(
            RadioDetailRequest.newBuilder().setDeviceId(deviceRepository.deviceId()).setTitleId(titleId).build()
        )
    }

    /** Plays an episode; a locked one is bought with coins first when [isPurchase], else refused. */
    fun play(chapterId: Int, isPurchase: Boolean): Single<PlayRadioResponse> = Single.fromCallable {
        // Sends the same device id and purchase flag as openPlayer, but on the radio service.
        stub().play(
            PlayRadioRequest.newBuilder()
                .setDeviceId(deviceRepository.deviceId())
                .setChapterId(chapterId)
                .setIsPurchase(isPurchase)
                .build()
        )
    }

    /**
     * Sends only the initial character, with no device id.
     */
    fun searchByActorName(initial: SearchByActorNameRequest.InitialChar): Single<RadioSearchResponse> = Single.fromCallable {
        stub().searchByActorName(SearchByActorNameRequest.newBuilder().setInitialChar(initial).build())
    }

    /** The player's episode with its title's episodes; a locked one is bought with coins first when [isPurchase]. */
    fun openPlayer(chapterId: Int, isPurchase: Boolean): Single<RadioPlayerResponse> = Single.fromCallable {
        // Uses the player service rather than the radio service, so it builds its own stub instead
        // of calling stub().
        RadioPlayerServiceGrpc.newBlockingStub(apiClient.channel)
            .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .open(
                RadioPlayerRequest.newBuilder()
                    .setDeviceId(deviceRepository.deviceId())
                    .setChapterId(chapterId)
                    .setIsPurchase(isPurchase)
                    .build()
            )
    }

    /**
     * The comment service stub, built per call like stub().
     */
    private fun comments() = ChapterCommentServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /** An episode's comments, newest first ([sort] 0) or most liked first (1). */
    fun chapterComments(chapterId: Int, sort: Int): Single<ChapterCommentListResponse> = Single.fromCallable {
        // sort is sent with no check, so values other than 0 and 1 reach the server unchanged.
        comments().list(ChapterCommentListRequest.newBuilder().setChapterId(chapterId).setSort(sort).build())
    }

    /**
     * body is sent as given; this method checks neither blankness nor length.
     */
    fun postChapterComment(chapterId: Int, body: String): Single<ChapterCommentActionResponse> = Single.fromCallable {
        comments().post(ChapterCommentPostRequest.newBuilder().setChapterId(chapterId).setBody(body).build())
    }

    /** Likes the comment, or hides it ([report] false) or reports it (true). */
    fun actOnChapterComment(commentId: Int, like: Boolean, report: Boolean): Single<ChapterCommentActionResponse> = Single.fromCallable {
        // like and report go out together in one request, and the answer has the same type as a
        // post's.
        comments().act(ChapterCommentActionRequest.newBuilder().setCommentId(commentId).setLike(like).setReport(report).build())
    }
}
