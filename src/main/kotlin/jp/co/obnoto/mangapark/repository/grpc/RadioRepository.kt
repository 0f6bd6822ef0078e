package jp.co.obnoto.mangapark.repository.grpc

import api.proto.radio.PlayRadioRequest
import api.proto.radio.PlayRadioResponse
import api.proto.radio.RadioDetailRequest
import api.proto.radio.RadioDetailResponse
import api.proto.radio.RadioSearchResponse
import api.proto.radio.RadioServiceGrpc
import api.proto.radio.SearchByActorNameRequest
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository

/** Seiyu radio and voice drama calls; a failed call ends the Single with StatusRuntimeException. */
class RadioRepository(private val apiClient: ApiClient, private val deviceRepository: DeviceRepository) {

    private fun stub() = RadioServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    fun getDetail(titleId: Int): Single<RadioDetailResponse> = Single.fromCallable {
        stub().getDetail(
            RadioDetailRequest.newBuilder().setDeviceId(deviceRepository.deviceId()).setTitleId(titleId).build()
        )
    }

    /** Plays an episode; a locked one is bought with coins first when [isPurchase], else refused. */
    fun play(chapterId: Int, isPurchase: Boolean): Single<PlayRadioResponse> = Single.fromCallable {
        stub().play(
            PlayRadioRequest.newBuilder()
                .setDeviceId(deviceRepository.deviceId())
                .setChapterId(chapterId)
                .setIsPurchase(isPurchase)
                .build()
        )
    }

    fun searchByActorName(initial: SearchByActorNameRequest.InitialChar): Single<RadioSearchResponse> = Single.fromCallable {
        stub().searchByActorName(SearchByActorNameRequest.newBuilder().setInitialChar(initial).build())
    }
}
