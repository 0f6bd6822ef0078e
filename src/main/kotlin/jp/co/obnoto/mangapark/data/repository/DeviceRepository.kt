/*
 * Keeps this device's identity in SharedPreferences and registers it with the boot service.
 * deviceId creates a random UUID on first use and reuses it afterwards. register sends that id
 * with the app version and stores the returned user id under GetUserCodeUseCase.KEY_USER_CODE.
 * takeFirstLaunch is a flag that reads true once.
 */
package jp.co.obnoto.mangapark.data.repository

import android.content.SharedPreferences
import com.mangapark.boot.Boot
import com.mangapark.boot.BootServiceGrpc
import jp.co.obnoto.mangapark.data.api.ApiClient
import usecase.GetUserCodeUseCase
import java.util.UUID

/** This device's registration with the API, and the local first-launch flag. */
class DeviceRepository(
    private val apiClient: ApiClient,
    private val preferences: SharedPreferences,
    private val appVersion: String
) {
    /** Blocking; a failed call throws io.grpc.StatusRuntimeException. The user id it names is kept as the user code. */
    fun register(): Boot.BootResponseV2 =
        BootServiceGrpc.newBlockingStub(apiClient.channel)
            .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)
            .registerDevice(
                Boot.RegisterDeviceRequest.newBuilder()
                    .setDeviceId(deviceId())
                    .setAppVersion(appVersion)
                    .build()
            )
            .also { preferences.edit().putString(GetUserCodeUseCase.KEY_USER_CODE, it.userId).apply() }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences already hold the new id.
     * The next read therefore returns the same UUID.
     */
    fun deviceId(): String =
        preferences.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_DEVICE_ID, it).apply() }

    /** True on the first launch only: the flag is cleared as it is read. */
    fun takeFirstLaunch(): Boolean {
        // A missing flag means first launch. Once it is read as true it is stored as false, so
        // only the first call returns true until the preferences are cleared.
        val first = preferences.getBoolean(KEY_FIRST_LAUNCH, true)
        if (first) preferences.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply()
        return first
    }

    companion object {
        /**
         * Keys in the preferences passed in; changing them loses the stored id and flag.
         */
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_FIRST_LAUNCH = "first_launch"
    }
}
