/*
 * Two outcomes: loaded, or an error carrying an ErrorCode.
 */
package jp.obvanex.sdk.android.v2.player

import jp.obvanex.sdk.android.v2.errorcode.ErrorCode

/** What the player reports back to its full-screen ad. */
interface IPlayerCallback {
    fun onLoaded()

    fun onError(errorCode: ErrorCode)
}
