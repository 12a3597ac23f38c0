package com.galvivo.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * The platform the SDK reports to the server, and the kind of network the device is on.
 */
object Platform {
    fun getPlatform(): String = "android"

    /** "wifi", "mobile", "ethernet", "other", or "notConnected" when there is no network. */
    fun readNetworkType(): String {
        val manager = HiveCoreInitializer.initContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "notConnected"
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "notConnected"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
