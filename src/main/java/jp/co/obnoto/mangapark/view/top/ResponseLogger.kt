/*
 * Logs each server response at debug level for use as a success callback.
 */
package jp.co.obnoto.mangapark.view.top

import proto.api.park.ParkResponse
import timber.log.Timber

internal object ResponseLogger : (ParkResponse) -> Unit {
    override fun invoke(response: ParkResponse) {
        Timber.d("onResponse $response")
    }
}
