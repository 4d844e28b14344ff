package com.talterel.nexora20.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/** Live connectivity flag from [ConnectivityManager] (updates while visible). */
@Composable
fun rememberOnline(): Boolean {
    val ctx = LocalContext.current.applicationContext
    // Seeded synchronously so the first frame shows the current state instead of waiting for a
    // callback.
    var online by remember { mutableStateOf(DeviceNetwork.isOnline(ctx)) }
    DisposableEffect(ctx) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Both capabilities are required, so a connected but unvalidated network (such as
                // a captive portal) reads as offline.
                online = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }

            override fun onLost(network: Network) {
                online = false
            }
        }
        // Only true when a manager exists and registration did not throw; dispose skips
        // unregistering otherwise.
        val registered = runCatching {
            cm?.registerDefaultNetworkCallback(cb)
        }.isSuccess && cm != null
        onDispose {
            if (registered) {
                runCatching { cm?.unregisterNetworkCallback(cb) }
            }
        }
    }
    return online
}
