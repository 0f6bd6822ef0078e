/*
 * Both calls build a new stub at subscription, so each deadline starts then, and both send this
 * device's id to identify the profile. Errors reach subscribers as the raw gRPC exception.
 */
package jp.co.obnoto.mangapark.domain.repository

import api.proto.profile.ProfileRequest
import api.proto.profile.ProfileResponse
import api.proto.profile.ProfileServiceGrpc
import api.proto.profile.UpdateProfileRequest
import io.reactivex.Single
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.repository.DeviceRepository
import qd.Age
import qd.Sex

/** This device's reader profile on the API (sex, age, favourite tags), as Rx calls for the legacy screens. */
class ProfileRepository(private val apiClient: ApiClient, private val deviceRepository: DeviceRepository) {
    private fun stub() = ProfileServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /**
     * The device id is read at subscription time, not when fetchProfile is called.
     */
    fun fetchProfile(): Single<ProfileResponse> = Single.fromCallable {
        stub().getProfile(ProfileRequest.newBuilder().setDeviceId(deviceRepository.deviceId()).build())
    }

    /**
     * A null sex or age is sent as enum number 0. Tags go as given, so an empty list sends no tag
     * ids and duplicates are kept.
     */
    fun updateProfile(sex: Sex?, age: Age?, tags: List<Int>): Single<ProfileResponse> = Single.fromCallable {
        stub().updateProfile(
            UpdateProfileRequest.newBuilder()
                .setDeviceId(deviceRepository.deviceId())
                .setSexValue(sex?.number ?: 0)
                .setAgeValue(age?.number ?: 0)
                .addAllTagIds(tags)
                .build()
        )
    }
}
