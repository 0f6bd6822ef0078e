/*
 * Copies the version and bundle name out of an IPackageMgr once, at construction.
 */
package jp.obvanex.sdk.android.v2.appinformation

class AppInformation (
    private val sdkVersion: String,
    packageMgr: IPackageMgr
) {
    val packageVersion: String = packageMgr.version
    val bundleName: String = packageMgr.bundleName
}
