/*
 * Reads the app's own version code and package name from the Android package manager once, during
 * construction, and exposes them as an IPackageMgr. The lookup may fail without stopping
 * construction, so packageMgr is always assigned.
 */
package jp.obvanex.sdk.android.v2.appinformation

import android.content.pm.PackageManager
import android.os.Build

import jp.obvanex.sdk.android.v2.IContextWrapper
import jp.obvanex.sdk.android.v2.Logger

class PackageMgrProvider (contextWrapper: IContextWrapper)  {
    val packageMgr: IPackageMgr
    private var versionCode: String = "0"
    private var packageName: String = ""

    init {
        val packageManager = contextWrapper.getContext().packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(contextWrapper.getContext().packageName, 0)
            // From API 28 (P) the long version code is used, and older releases fall back to the
            // int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.longVersionCode.toString()
            } else {
                versionCode = packageInfo.versionCode.toString()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // If the lookup fails, the error is logged and versionCode keeps its initial "0".
            Logger.logError("Failed to find packages.", e)
        }
        // This is read outside the try, so the package name is set even when the version lookup
        // failed.
        packageName = contextWrapper.getContext().packageName
        packageMgr = PackageMgr(
            version = versionCode,
            bundleName = packageName
        )
    }
}
