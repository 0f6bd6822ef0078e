/*
 * Captures the brand, OS release, default locale language and device name once, at construction,
 * into an IBuild.
 */
package jp.obvanex.sdk.android.v2.device

import java.util.Locale

class BuildProvider {
    val build: IBuild

    init {
        // Fully qualified because this package's own Build class shadows android.os.Build.
        val brand = android.os.Build.BRAND
        val versionName = android.os.Build.VERSION.RELEASE
        val language = Locale.getDefault().language
        val deviceName = android.os.Build.DEVICE

        build = Build(brand, versionName, language, deviceName)
    }
}
