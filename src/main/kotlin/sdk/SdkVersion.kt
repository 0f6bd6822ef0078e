/*
 * Compares the running SDK_INT with API level 33 (Tiramisu) for calls whose form depends on the
 * version.
 */
package sdk

import android.os.Build

/** The device's Android version, for calls that changed form between versions. */
object SdkVersion {
    fun isAtLeastTiramisu(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
