/*
 * Reports a load as succeeded, or as failed with an ErrorCode.
 */
package jp.obvanex.sdk.android.v2.fullscreenad

import jp.obvanex.sdk.android.v2.errorcode.ErrorCode

interface IFullScreenAdLoadCallback {
    fun onLoaded()

    fun onError(errorCode: ErrorCode)
}
