/*
 * Answers whether the device has a connected active network, using ConnectivityManager's
 * deprecated NetworkInfo API.
 */
package jp.obvanex.sdk.android.v2.device

import android.content.Context
import android.net.ConnectivityManager

object NetworkState {
    /** True when there is a connected network. */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network this gives null, which the == true comparison turns into false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
