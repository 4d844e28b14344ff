package com.talterel.nexora20.ui.hop

import com.talterel.nexora20.R

internal suspend fun revokeInviteCode(tok: String, code: String, ctx: android.content.Context, again: androidx.compose.runtime.MutableState<Int>) {
    // URL-encoding keeps a code containing '/' or spaces inside a single path segment.
    val r = runCatching { HopJsonApi.post(tok, "/api/v1/invites/${java.net.URLEncoder.encode(code, "UTF-8")}/revoke", emptyMap()) }
    if (r.isSuccess) { android.widget.Toast.makeText(ctx, ctx.getString(R.string.team_code_stopped_toast), android.widget.Toast.LENGTH_SHORT).show(); again.value = again.value + 1 }
    // The toast shows the exception message, or an empty one if there is none.
    r.onFailure { android.widget.Toast.makeText(ctx, it.message.orEmpty(), android.widget.Toast.LENGTH_SHORT).show() }
}
