package com.talterel.nexora20.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** One-shot connectivity check from [ConnectivityManager]. */
object DeviceNetwork {
    fun isOnline(ctx: Context): Boolean {
        // With no ConnectivityManager this reports online; with no active network, offline.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
