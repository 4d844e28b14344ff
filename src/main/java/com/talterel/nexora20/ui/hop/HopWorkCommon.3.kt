package com.talterel.nexora20.ui.hop

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.google.gson.JsonObject
import com.talterel.nexora20.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

private val WK_INK = Color(0xFF0F172A)
private val WK_MUTED = Color(0xFF64748B)

private val CONFIRM = mapOf(
    "delete" to "Delete this task? It cannot be brought back.",
    "withdraw" to "Withdraw this request? The approver will not see it any more.",
    "cancel" to "Cancel this? It cannot be undone.",
)

private fun sendHopAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, extra: Map<String, Any>,
    token: String, ctx: Context, onDone: (JsonObject?) -> Unit, draft: MutableState<Triple<JsonObject, JsonObject, String>?>, a: JsonObject, body: Map<String, Any?>,
) {
    // Without a call object nothing is sent, and busy and err are left untouched.
    val call = a.getAsJsonObject("call") ?: return
    // Both "/api/v1/hop/x" and "/x" become "/api/v1/hop/x", so the call path may be given with or
    // without the prefix.
    val path = "/api/v1/hop" + call.ws("path").removePrefix("/api/v1/hop")
    busy.value = true; err.value = null
    scope.launch {
        runCatching {
            // On duplicate keys the later map wins: body overrides extra. A fresh operation_key is
            // added last on every send, so it cannot be overridden and no two sends share one.
            val sendBody = extra + body + ("operation_key" to UUID.randomUUID().toString())
            // DELETE sends no body, and any other or missing method is sent as POST.
            when (call.ws("method")) {
                "PUT" -> HopJsonApi.put(token, path, sendBody)
                "PATCH" -> HopJsonApi.patch(token, path, sendBody)
                "DELETE" -> HopJsonApi.delete(token, path)
                else -> HopJsonApi.post(token, path, sendBody)
            }
        }.onSuccess { resp ->
            val obj = if (resp.isJsonObject) resp.asJsonObject else null
            val pd = obj?.getAsJsonObject("payment_draft")
            // A nested payment_draft takes precedence. Otherwise the whole response counts as a
            // draft only when it has both txn_type and lines.
            val readyDraft = when {
                obj != null && pd != null -> pd
                obj != null && obj.has("txn_type") && obj.has("lines") -> obj
                else -> null
            }
            if (readyDraft != null) {
                // A response carrying a payment draft opens it for review instead of finishing the action.
                draft.value = Triple(a, readyDraft, path)
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.action_done_saved, a.ws("label")), Toast.LENGTH_SHORT).show()
                onDone(obj)
            }
        }.onFailure { err.value = it.message }
        // This runs after both success and failure, so the buttons are re-enabled either way.
        busy.value = false
    }
}

// The action buttons themselves: disabled buttons show the reason on tap (and offer a jump to the
// rule when a link is given), enabled ones ask for what they need (reason / approver / fields) and then
// send the call and pass the response to onDone.
@Composable
private fun FlowRowScope.hopActionButtons(
    actions: List<JsonObject>, scope: CoroutineScope, extra: Map<String, Any>, token: String,
    ctx: Context, onDone: (JsonObject?) -> Unit,
    why: MutableState<String>, whyLink: MutableState<String?>, ask: MutableState<Ask?>,
    busy: MutableState<Boolean>, err: MutableState<String?>, draft: MutableState<Triple<JsonObject, JsonObject, String>?>,
) {
    actions.forEach { a ->
        val on = a.wb("enabled"); val label = a.ws("label")
        val onClick = remember(on, label, a, scope, extra, token, ctx, onDone) {
            {
                when {
                    !on -> {
                        why.value = "$label: ${a.ws("reason")}"
                        // This is cleared to null when the action has no link, so a link from an
                        // earlier tap is not kept.
                        whyLink.value = a.getAsJsonObject("link")?.let { it.ws("setting") }
                    }
                    // Actions that need input or a confirmation open a prompt; the rest are sent directly.
                    a.wb("needs_reason") || a.ws("key") in setOf("reschedule", "snooze", "delegate", "assign", "approve")
                        || a.ws("key") in CONFIRM || a.fieldList().isNotEmpty() -> {
                        ask.value = Ask(a)
                    }
                    else -> sendHopAction(scope, busy, err, extra, token, ctx, onDone, draft, a, emptyMap())
                }
            }
        }
        val primary = a.ws("key") in setOf("approve", "complete", "release", "publish")
        // The enabled flag follows only busy, not the action's own flag. Disabled actions stay
        // tappable so they can show their reason.
        if (primary) Button(onClick = onClick, enabled = !busy.value) { Text(label) }
        else OutlinedButton(onClick = onClick, enabled = !busy.value) {
            Text(label, color = if (on) WK_INK else WK_MUTED)
        }
    }
}

// Opens the business rules screen focused on the given setting.
private fun navigateToRule(setting: String) {
    HopWorkNav.focusRule.value = setting; HopMode.navigate.value = "business_rules"
}

// Closes the payment draft review without saving.
private fun dismissDraft(draft: MutableState<Triple<JsonObject, JsonObject, String>?>) {
    draft.value = null
}

// Closes the payment draft review after it was saved and reports the action as done.
private fun finishDraftSaved(
    ctx: Context, a: JsonObject, onDone: (JsonObject?) -> Unit, draft: MutableState<Triple<JsonObject, JsonObject, String>?>,
) {
    draft.value = null
    Toast.makeText(ctx, ctx.getString(R.string.action_done_saved, a.ws("label")), Toast.LENGTH_SHORT).show()
    // There is no response object here, so onDone gets null.
    onDone(null)
}

// Closes the prompt without sending anything.
private fun dismissAsk(ask: MutableState<Ask?>) {
    ask.value = null
}

// Closes the prompt and sends the action with the answers it collected.
private fun submitAsk(
    a: JsonObject, ask: MutableState<Ask?>, scope: CoroutineScope, busy: MutableState<Boolean>,
    err: MutableState<String?>, extra: Map<String, Any>, token: String, ctx: Context, onDone: (JsonObject?) -> Unit,
    draft: MutableState<Triple<JsonObject, JsonObject, String>?>, body: Map<String, Any?>,
) {
    // The prompt is closed before sending so it cannot be submitted twice.
    ask.value = null
    sendHopAction(scope, busy, err, extra, token, ctx, onDone, draft, a, body)
}
