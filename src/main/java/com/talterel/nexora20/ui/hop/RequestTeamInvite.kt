package com.talterel.nexora20.ui.hop

import com.talterel.nexora20.R

internal suspend fun requestTeamInvite(
    tok: String,
    ask: androidx.compose.runtime.MutableState<String>,
    ctx: android.content.Context,
    done: androidx.compose.runtime.MutableState<Boolean>,
    again: androidx.compose.runtime.MutableState<Int>,
    err: androidx.compose.runtime.MutableState<String?>,
    wait: androidx.compose.runtime.MutableState<Boolean>,
) {
    val r = runCatching {
        // A blank or non-numeric count falls back to requesting one member.
        HopJsonApi.post(tok, "/api/v1/invites/team-request", mapOf("members" to (ask.value.toIntOrNull() ?: 1)))
    }
    if (r.isSuccess) { done.value = true; android.widget.Toast.makeText(ctx, ctx.getString(R.string.team_request_sent), android.widget.Toast.LENGTH_SHORT).show(); again.value++ }
    r.onFailure { err.value = it.message }
    // This runs after success and after failure, because runCatching catches every exception.
    wait.value = false
}
