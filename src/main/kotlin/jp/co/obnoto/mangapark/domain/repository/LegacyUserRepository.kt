/*
 * Sends a new email address for the account, tagged with this device's id, as one blocking gRPC
 * call deferred in a Single.
 */
package jp.co.obnoto.mangapark.domain.repository

import api.proto.account.AccountProfile
import api.proto.account.AccountServiceGrpc
import api.proto.account.EmailRequest
import io.grpc.StatusRuntimeException
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.repository.DeviceRepository

/** The signed-in account as the legacy screens call it (Rx); a failed call ends with its ApiError. */
class LegacyUserRepository(private val apiClient: ApiClient, private val deviceRepository: DeviceRepository) {
    /**
     * The device id is read inside the callable, at subscription time. The result is the profile
     * as the server answers it.
     */
    fun updateEmailAddress(emailAddress: String): Single<AccountProfile> = Single.fromCallable {
        try {
            AccountServiceGrpc.newBlockingStub(apiClient.channel)
                .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
                .updateEmail(EmailRequest.newBuilder().setDeviceId(deviceRepository.deviceId()).setEmail(emailAddress).build())
        } catch (e: StatusRuntimeException) {
            // Throwing inside fromCallable makes the Single end in onError with the ApiError; any
            // other exception passes through unchanged.
            throw ApiError.from(e)
        }
    }
}
