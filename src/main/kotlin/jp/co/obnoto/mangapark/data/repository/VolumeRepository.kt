/*
 * Wraps the volume gRPC service the same way: each method sends one small request through a new
 * blocking stub with its own deadline and returns the response. The exception is coin, which
 * copies the balance reply into the app's Coin model.
 */
package jp.co.obnoto.mangapark.data.repository

import app.api.proto.volume.CoinBalanceRequest
import app.api.proto.volume.PurchaseVolumeRequest
import app.api.proto.volume.PurchaseVolumeResponse
import app.api.proto.volume.VolumeDetailRequest
import app.api.proto.volume.VolumeDetailResponse
import app.api.proto.volume.VolumeIndexRequest
import app.api.proto.volume.VolumeIndexResponse
import app.api.proto.volume.VolumeServiceGrpc
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.Coin

/** Comic volumes: lists, detail pages and purchases with coins. Blocking; failures throw StatusRuntimeException. */
class VolumeRepository(private val apiClient: ApiClient) {
    private fun stub() = VolumeServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    fun index(titleId: Int): VolumeIndexResponse =
        stub().getVolumeIndex(VolumeIndexRequest.newBuilder().setTitleId(titleId).build())

    fun detail(volumeId: Int): VolumeDetailResponse =
        stub().getVolumeDetail(VolumeDetailRequest.newBuilder().setVolumeId(volumeId).build())

    fun purchase(volumeId: Int): PurchaseVolumeResponse =
        stub().purchaseVolume(PurchaseVolumeRequest.newBuilder().setVolumeId(volumeId).build())

    /**
     * The request is the empty default instance. The three balance fields are passed by position,
     * so their order must match Coin's constructor order of free, bonus, paid.
     */
    fun coin(): Coin = stub().getCoinBalance(CoinBalanceRequest.getDefaultInstance()).run { Coin(free, bonus, paid) }
}
