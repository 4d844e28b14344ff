package com.talterel.nexora20.ui.team

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.tasks.await

/** Saves the current location as an office. */
internal suspend fun saveCurrentLocationSite(
  context: Context,
  msg: MutableState<String?>,
  token: String,
  name: MutableState<String>,
  radius: MutableState<String>,
  sites: MutableState<List<WorkSite>>,
  team: MutableState<List<LiveMember>>,
  busy: MutableState<Boolean>,
) {
  // Any failure, such as missing permission or location turned off, becomes null here just like a
  // missing fix.
  val loc =
    runCatching {
        LocationServices.getFusedLocationProviderClient(context)
          .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
          .await()
      }
      .getOrNull()
  if (loc == null) {
    msg.value = "Turn on location and allow NEXORA to use it, then try again."
    // busy is cleared on this early return too, or the caller would stay busy.
    busy.value = false
    return
  }
  runCatching {
      // Radius falls back to 200 when the text is not a whole number, such as "12.5".
      TeamApi.saveSite(
        token,
        name.value.trim(),
        loc.latitude,
        loc.longitude,
        radius.value.toIntOrNull() ?: 200,
      )
    }
    .onSuccess {
      // The name is cleared only after a successful save, so a failed save keeps what was typed.
      name.value = ""
      msg.value = "Saved"
      loadWorkSites(token, msg, sites, team)
    }
    .onFailure { msg.value = it.message }
  busy.value = false
}
