/*
 * Exposes the host app's version and bundle name as non-null strings.
 */
package jp.obvanex.sdk.android.v2.appinformation

interface IPackageMgr {
    val version: String
    val bundleName: String
}
