/*
 * Holds a version string and a bundle name as read-only IPackageMgr properties.
 */
package jp.obvanex.sdk.android.v2.appinformation

class PackageMgr (override val version: String, override val bundleName: String): IPackageMgr
