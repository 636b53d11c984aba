/*
 * Reports whether an active network exists and which transport it uses, as a map with a Boolean
 * "status" and a String "type" of "WIFI", "MOBILE", "ETHERNET" or "UNKNOWN".
 */
package com.rentetor.bil_lib.domain

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import com.rentetor.bil_lib.models.UtilsSdk

class ConnectivityNetworkManager {

    fun connectionIsActived(context: Context): Map<String, Any?> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network: Network? = cm.activeNetwork
        if (network == null) {
            return mapOf("status" to false, "type" to "UNKNOWN")
        }
        val caps: NetworkCapabilities? = cm.getNetworkCapabilities(network)
        if (caps == null) {
            return mapOf("status" to false, "type" to "UNKNOWN")
        }
        // Branches are tested in order, so a network that reports both Wi-Fi and cellular
        // transports is returned as "WIFI".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                mapOf("status" to true, "type" to "WIFI")

            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                mapOf("status" to true, "type" to "MOBILE")
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                mapOf("status" to true, "type" to "ETHERNET")

            else -> {
                // Only this fallthrough writes UtilsSdk.networkType; the two early returns above
                // and the matched transports leave it unchanged.
                UtilsSdk.networkType = "UNKNOWN"
                mapOf("status" to false, "type" to "UNKNOWN")
            }
        }
    }

}
