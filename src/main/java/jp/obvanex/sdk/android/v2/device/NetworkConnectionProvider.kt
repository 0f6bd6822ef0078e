/*
 * Classifies the active network at construction as Wifi, Cellular or None from its
 * ConnectivityManager transport capabilities, storing the result in connectionType.
 */
package jp.obvanex.sdk.android.v2.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import jp.obvanex.sdk.android.v2.IContextWrapper

class NetworkConnectionProvider (contextWrapper: IContextWrapper){
    /**
     * None also remains when an active network has neither Wi-Fi nor cellular transport, or when
     * its capabilities come back null.
     */
    var connectionType: NetworkConnectionType = NetworkConnectionType.None

    init {
        val connectivityManager = contextWrapper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if(connectivityManager.getActiveNetwork() == null) {
            connectionType = NetworkConnectionType.None
        } else {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork())

            // Wi-Fi is checked first, so a network that reports both transports is classed as
            // Wifi.
            if(networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                // WiFi
                connectionType = NetworkConnectionType.Wifi
            } else if(networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                // Cellular
                connectionType = NetworkConnectionType.Cellular
            }
        }
    }
}
