package com.talterel.nexora20.ui.hop

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.google.gson.JsonObject
import com.talterel.nexora20.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.DoneOrCancelLabel(made: MutableState<JsonObject?>) {
    // Shows "done" once an invite result exists, "cancel" before that.
    Text(stringResource(if (made.value != null) R.string.team_done
        else R.string.team_cancel))
}

/** Share a link through WhatsApp — falls back to the system share sheet. */
private fun shareViaWhatsApp(context: Context, shareText: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareText)
        setPackage("com.whatsapp")
    }
    // If WhatsApp is missing, startActivity throws, so the fallback runs only on that failure.
    runCatching { context.startActivity(send) }
        .onFailure {
            // Clearing the package lets any app that takes text/plain receive the same intent.
            send.setPackage(null)
            context.startActivity(Intent.createChooser(send, null))
        }
}

/** Copy a team/invite code to the clipboard with a confirmation toast. */
private fun copyCode(context: Context, code: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("code", code))
    Toast.makeText(context, context.getString(R.string.team_copied), Toast.LENGTH_SHORT).show()
}

private fun onAskChanged(ask: MutableState<String>, input: String) {
    // Keeps digits only, capped at three characters, so "12a345" becomes "123" and all-letter
    // input becomes empty.
    ask.value = input.filter(Char::isDigit).take(3)
}

private fun onUsesChanged(uses: MutableState<String>, input: String) {
    uses.value = input.filter(Char::isDigit).take(3)
}

private fun onDaysChanged(days: MutableState<String>, input: String) {
    days.value = input.filter(Char::isDigit).take(3)
}

private fun startInvite(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    token: String,
    ask: MutableState<String>,
    context: Context,
    sent: MutableState<String?>,
    reload: MutableState<Int>,
) {
    // The busy flag is set and the old error cleared before launching, so the UI changes before
    // the request starts.
    busy.value = true; err.value = null
    scope.launch { sendTeamInvite(token, ask, context, sent, reload, err, busy) }
}

private fun startRoleInvite(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    token: String,
    role: MutableState<String>,
    uses: MutableState<String>,
    days: MutableState<String>,
    context: Context,
    made: MutableState<JsonObject?>,
) {
    busy.value = true; err.value = null
    scope.launch {
        sendRoleInvite(token, role, uses, days, context, made, err, busy)
    }
}

// ---------- desk staff & invite links (HOP) ----------

private val BIZ_LOGIN_TYPES = listOf("sales_executive","hop_admin")

@Composable
private fun FlowRowScope.RoleChips(i: JsonObject, role: MutableState<String>) {
    val roles = i.getAsJsonArray("roles")?.map { it.asString } ?: emptyList()
    // Only roles in BIZ_LOGIN_TYPES get a chip, and a missing "roles" array gives none.
    // "hop_admin" shows the admin label and any other allowed role shows the staff label.
    roles.filter { it in BIZ_LOGIN_TYPES }.forEach { r ->
        FilterChip(selected = role.value == r,
            onClick = { role.value = r },
            label = { Text(stringResource(if (r=="hop_admin") R.string.team_type_admin
                else R.string.team_type_staff)) })
    }
}

/** Label for whose documents are seen now: everyone, the team (with its size) or only one's own. */
@Composable
fun hopSeenNowText(s: JsonObject): String {
    // A missing or non-primitive field falls back to "own", and an unknown value also shows the
    // own-documents label.
    val now = s["docs_seen_now"]?.takeIf { it.isJsonPrimitive }?.asString ?: "own"
    val n = s["team_count"]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
    return when (now) {
        "all" -> stringResource(R.string.team_seen_all)
        "team" -> stringResource(R.string.team_seen_team, n)
        else -> stringResource(R.string.team_seen_own)
    }
}
