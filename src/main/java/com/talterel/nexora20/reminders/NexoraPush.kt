/*
 * Sends this device's Firebase messaging token to the backend so the server can push to it.
 * register fetches the token asynchronously and hands it to upload, which posts it on a background
 * scope.
 */
package com.talterel.nexora20.reminders

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Fetches this device's FCM token and uploads it to the Nexora backend. */
object NexoraPush {
  /**
   * SupervisorJob keeps one failed upload from cancelling later ones.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  fun register(ctx: Context) {
    try {
      // Only a successful token fetch triggers an upload; the catch covers Firebase not being
      // initialized.
      FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> upload(ctx.applicationContext, token) }
    } catch (e: Throwable) {
      Log.w("NexoraPush", "firebase not ready: ${e.message}")
    }
  }

  fun upload(ctx: Context, token: String) {
    scope.launch {
      // When logged out, no upload happens and nothing is logged.
      val access = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@launch
      try {
        HopJsonApi.post(
          access, "/api/v1/hop/push-token",
          mapOf("token" to token, "platform" to "android", "app_version" to "2.0.489086"),
        )
      } catch (e: Throwable) {
        Log.w("NexoraPush", "token upload failed: ${e.message}")
      }
    }
  }
}
