package com.talterel.nexora20.ui.hop

import com.talterel.nexora20.R

internal suspend fun saveBusinessInvite(
    tok: String,
    role: androidx.compose.runtime.MutableState<String>,
    uses: androidx.compose.runtime.MutableState<String>,
    days: androidx.compose.runtime.MutableState<String>,
    ctx: android.content.Context,
    made: androidx.compose.runtime.MutableState<com.google.gson.JsonObject?>,
    err: androidx.compose.runtime.MutableState<String?>,
    wait: androidx.compose.runtime.MutableState<Boolean>,
) {
    // asJsonObject is inside runCatching, so a reply that is not an object counts as a failure and
    // sets err.
    val r = runCatching {
        // Blank or non-numeric fields fall back to 1 use and 7 days.
        HopJsonApi.post(tok, "/api/v1/invites?ui=business", mapOf(
            "role" to role.value, "max_uses" to (uses.value.toIntOrNull() ?: 1),
            "expires_in_days" to (days.value.toIntOrNull() ?: 7))).asJsonObject
    }
    if (r.isSuccess) { made.value = r.getOrNull(); android.widget.Toast.makeText(ctx, ctx.getString(R.string.team_code_saved), android.widget.Toast.LENGTH_SHORT).show() }
    r.onFailure { err.value = it.message }
    wait.value = false
}
