/*
 * Wraps the account and reader-settings gRPC services as suspend functions. Every public call goes
 * through call, which runs the blocking stub on Dispatchers.IO and turns a StatusRuntimeException
 * into ApiResultFailure, so callers get an ApiResult instead of that exception. Each request names
 * this device by deviceRepository.deviceId(). Account answers are mapped to ProfileIndex, and
 * settings answers to NotificationSettings or SafetyMode.
 */
package jp.co.obnoto.mangapark.data.repository

import api.proto.account.AccountProfile
import api.proto.account.AccountRequest
import api.proto.account.AccountServiceGrpc
import api.proto.account.EmailRequest
import api.proto.account.ImageQualityRequest
import api.proto.account.ImageQualityValue
import api.proto.account.Information
import api.proto.account.LoginRequest
import api.proto.account.PasswordRequest
import api.proto.profile.NotificationDisplayType
import api.proto.profile.NotificationSettingItem
import api.proto.profile.NotificationSettingList
import api.proto.profile.ProfileRequest
import api.proto.profile.ReaderSettingsServiceGrpc
import api.proto.profile.RegisterNotificationSettingsRequest
import api.proto.profile.SafetyModeRequest
import io.grpc.StatusRuntimeException
import jp.co.obnoto.mangapark.data.api.ApiClient
import jp.co.obnoto.mangapark.data.model.ApiError
import jp.co.obnoto.mangapark.data.model.ImageQuality
import jp.co.obnoto.mangapark.model.view.notification_settings.NotificationSetting
import jp.co.obnoto.mangapark.model.view.notification_settings.NotificationSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.User
import setting.ProfileIndex
import settings.SafetyMode
import jp.co.obnoto.mangapark.core.common.ApiResult

/** This device's account on the API: profile, image quality, sign-in, e-mail and password, notification settings, safety mode. */
class AccountRepository(
    private val apiClient: ApiClient,
    private val deviceRepository: DeviceRepository
) {
    /**
     * A new stub for each call, because withDeadlineAfter fixes the deadline from the moment the
     * stub is made. A reused stub would carry an already-running deadline into later calls.
     */
    private fun stub() = AccountServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /**
     * A request holding only the device id, shared by the account calls that need nothing else.
     */
    private fun device() = AccountRequest.newBuilder().setDeviceId(deviceRepository.deviceId()).build()

    /** Runs [call] off the main thread; a failed call becomes its ApiError. */
    private suspend fun <T> call(call: () -> T): ApiResult<T> = withContext(Dispatchers.IO) {
        // Only StatusRuntimeException is caught. Anything else, such as IllegalArgumentException
        // from a valueOf in the mappings below, reaches the caller as an exception.
        try {
            ApiResult.ApiResultSuccess(call())
        } catch (e: StatusRuntimeException) {
            ApiResult.ApiResultFailure(ApiError.from(e))
        }
    }

    suspend fun getProfile(): ApiResult<ProfileIndex> = call { stub().getProfile(device()).toProfileIndex() }

    /**
     * Each account call answers with an AccountProfile mapped by toProfileIndex, so the result
     * always shows the state after the call. ImageQuality is sent by constant name, and
     * ImageQualityValue.valueOf throws for a name it lacks.
     */
    suspend fun updateImageQuality(imageQuality: ImageQuality): ApiResult<ProfileIndex> = call {
        stub().updateImageQuality(
            ImageQualityRequest.newBuilder()
                .setDeviceId(deviceRepository.deviceId())
                .setImageQuality(ImageQualityValue.valueOf(imageQuality.name))
                .build()
        ).toProfileIndex()
    }

    /**
     * The credentials go with the device id in one request. A failure the server reports as a gRPC
     * status becomes ApiResultFailure; otherwise the returned profile shows whether the user is
     * now logged in.
     */
    suspend fun login(email: String, password: String): ApiResult<ProfileIndex> = call {
        stub().login(
            LoginRequest.newBuilder()
                .setDeviceId(deviceRepository.deviceId()).setEmail(email).setPassword(password).build()
        ).toProfileIndex()
    }

    suspend fun logout(): ApiResult<ProfileIndex> = call { stub().logout(device()).toProfileIndex() }

    suspend fun registerEmail(email: String): ApiResult<ProfileIndex> = call {
        stub().registerEmail(
            EmailRequest.newBuilder().setDeviceId(deviceRepository.deviceId()).setEmail(email).build()
        ).toProfileIndex()
    }

    suspend fun updatePassword(currentPassword: String, newPassword: String): ApiResult<ProfileIndex> = call {
        stub().updatePassword(
            PasswordRequest.newBuilder()
                .setDeviceId(deviceRepository.deviceId())
                .setCurrentPassword(currentPassword)
                .setNewPassword(newPassword)
                .build()
        ).toProfileIndex()
    }

    suspend fun closeAccount(): ApiResult<ProfileIndex> = call { stub().closeAccount(device()).toProfileIndex() }

    /**
     * Keeps only the hasUnread flag of the answer.
     */
    suspend fun hasUnreadInformation(): ApiResult<Boolean> = call { stub().hasUnreadInformation(device()).hasUnread }

    /**
     * Returns the answer's own list, in the server's order.
     */
    suspend fun getInformationList(): ApiResult<List<Information>> =
        call { stub().getInformationList(device()).informationList }

    /**
     * A new stub per call for the reader-settings service, for the same deadline reason as stub.
     */
    private fun settingsStub() = ReaderSettingsServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /**
     * The reader-settings service takes a ProfileRequest rather than an AccountRequest, carrying
     * the same device id.
     */
    private fun reader() = ProfileRequest.newBuilder().setDeviceId(deviceRepository.deviceId()).build()

    suspend fun getNotificationSettings(): ApiResult<NotificationSettings> =
        call { settingsStub().getNotificationSettings(reader()).toNotificationSettings() }

    /**
     * Sends every setting passed in, not only the changed ones, and returns the list the server
     * answers with.
     */
    suspend fun registerNotificationSettings(settings: NotificationSettings): ApiResult<NotificationSettings> = call {
        settingsStub().registerNotificationSettings(
            RegisterNotificationSettingsRequest.newBuilder()
                .setDeviceId(deviceRepository.deviceId())
                .addAllSettings(settings.settings.map {
                    // Display types cross between the app's enum and the protobuf enum by constant
                    // name, in both directions (see toNotificationSettings). A name missing on
                    // either side makes valueOf throw.
                    NotificationSettingItem.newBuilder().setType(it.type).setTitle(it.title)
                        .setDisplayType(NotificationDisplayType.valueOf(it.displayType.name))
                        .setAccepted(it.userProperty.accepted).build()
                })
                .build()
        ).toNotificationSettings()
    }

    /**
     * Keeps only the enabled flag of the answer.
     */
    suspend fun getSafetyMode(): ApiResult<SafetyMode> = call { SafetyMode(settingsStub().getSafetyMode(reader()).enabled) }

    suspend fun updateSafetyMode(enabled: Boolean): ApiResult<SafetyMode> = call {
        SafetyMode(
            settingsStub().updateSafetyMode(
                SafetyModeRequest.newBuilder().setDeviceId(deviceRepository.deviceId()).setEnabled(enabled).build()
            ).enabled
        )
    }

    /**
     * Maps each setting in order, with accepted wrapped in UserProperty.
     */
    private fun NotificationSettingList.toNotificationSettings() = NotificationSettings(settingsList.map {
        NotificationSetting(
            it.type, it.title, NotificationSetting.DisplayType.valueOf(it.displayType.name),
            NotificationSetting.UserProperty(it.accepted)
        )
    })

    /**
     * An empty e-mail means none and becomes null. Image quality maps back by constant name, as in
     * updateImageQuality.
     */
    private fun AccountProfile.toProfileIndex() = ProfileIndex(
        user = User(isLoggedIn = loggedIn, isRegistered = registered, email = email.ifEmpty { null }),
        imageQuality = ImageQuality.valueOf(imageQuality.name)
    )
}
