/*
 * isSupported is true from API 23 (Android M) upward and false on older devices.
 */
package jp.obvanex.sdk.android.v2.device

import android.os.Build

/** The SDK's device providers use API 23 calls (ConnectivityManager.getActiveNetwork). */
object OsVersionSupport {
    private const val MIN_SDK = Build.VERSION_CODES.M

    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= MIN_SDK
}
