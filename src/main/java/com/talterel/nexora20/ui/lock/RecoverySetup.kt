package com.talterel.nexora20.ui.lock

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.hop.hopSendJson
import com.talterel.nexora20.ui.util.MenuScrollStop
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A nudge after login to set up account recovery: asks for a secret question
 * and an answer, plus a recovery email (prefilled with the profile email).
 * Only shown when the account has no secret question yet. "Not now" snoozes
 * it for 72h. Without an auth token it does nothing.
 */
private const val PREFS = "nexora_recovery_setup"
/**
 * 72 hours in milliseconds: 72 × 3,600,000 = 259,200,000.
 */
private const val SNOOZE_MS = 72L * 60 * 60 * 1000

@Composable
fun RecoverySetupGate(tokenProvider: () -> String?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

    var show by remember { mutableStateOf(false) }
    var questions by remember { mutableStateOf<List<String>>(emptyList()) }
    var question by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var hadEmail by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Wait (bounded, about 15 minutes) for a non-blank auth token.
        var waited = 0
        // Here waited counts seconds, so the loop stops once a token appears or after 300 polls of
        // 3 s (900 s).
        while (tokenProvider().isNullOrBlank() && waited < 900) { delay(3000); waited += 3 }
        // Short extra pause before prompting.
        delay(8_000)
        val tok = tokenProvider()?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        // If snooze_until was never written, it reads as 0, so the check passes. A stored deadline
        // still ahead skips the prompt for this launch.
        if (System.currentTimeMillis() < prefs.getLong("snooze_until", 0L)) return@LaunchedEffect
        try {
            val status = HopJsonApi.get(tok, "/api/v1/auth/recovery-pin-status").asJsonObject
            // A missing has_secret_question field counts the same as false, so setup is offered.
            val needsQuestion = status.get("has_secret_question")?.asBoolean != true
            if (needsQuestion) {
                val prof = HopJsonApi.get(tok, "/api/v1/me/profile").asJsonObject
                // A JSON null or missing email becomes an empty string. That value is kept to tell
                // later whether the user changed it.
                hadEmail = prof.get("email")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
                email = hadEmail
                val qs = HopJsonApi.get(tok, "/api/v1/auth/secret-questions").asJsonObject
                    .getAsJsonArray("questions").map { it.asString }
                questions = qs
                question = questions.firstOrNull().orEmpty()
                // The dialog only opens when the server offers at least one question, so the
                // preselected question is never blank when shown.
                show = questions.isNotEmpty()
            }
        } catch (_: Throwable) { /* can't offer setup right now; stay silent */ }
    }

    // This return comes after every remember call, so state is kept while the dialog is hidden.
    if (!show) return

    // An empty handler keeps back presses and outside taps from closing it. Only Save or Not now
    // can.
    AlertDialog(
        onDismissRequest = { /* forced choice — no casual dismiss */ },
        confirmButton = {
            Button(
                enabled = !busy && question.isNotBlank() && answer.trim().length >= 2,
                onClick = {
                    val tok = tokenProvider() ?: return@Button
                    busy = true
                    scope.launch {
                        try {
                            // The question is saved before the email. If the email PUT then fails,
                            // the question is already stored, and pressing Save again sends it a
                            // second time.
                            hopSendJson(tok, "PUT", "/api/v1/me/secret-question",
                                JsonObject().apply {
                                    addProperty("secret_question", question)
                                    addProperty("secret_answer", answer)
                                })
                            // The prefilled profile email is not sent back. Only a non-blank,
                            // changed address is.
                            if (email.isNotBlank() && email != hadEmail) {
                                hopSendJson(tok, "PUT", "/api/v1/me/profile",
                                    JsonObject().apply { addProperty("email", email) })
                            }
                            // Closing here writes no snooze. Later launches skip the dialog
                            // because the status check should then report a question.
                            show = false
                        } catch (t: Throwable) {
                            // This fallback is used when the exception has no message.
                            msg = t.message ?: "Could not save"
                        } finally { busy = false }
                    }
                },
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = {
                prefs.edit().putLong("snooze_until", System.currentTimeMillis() + SNOOZE_MS).apply()
                show = false
            }) { Text("Not now") }
        },
        title = { Text("Add a way back into your GARUDA ACCOUNT") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "If you ever forget your password or user ID, this gets you back in.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Column {
                    OutlinedButton(onClick = { menuOpen = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(question.ifBlank { "Pick a secret question" }, maxLines = 2)
                    }
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                        modifier = Modifier.nestedScroll(MenuScrollStop),
                    ) {
                        questions.forEach { q ->
                            DropdownMenuItem(text = { Text(q) }, onClick = { question = q; menuOpen = false })
                        }
                    }
                }
                OutlinedTextField(
                    value = answer, onValueChange = { answer = it; msg = null },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Recovery word") },
                    supportingText = { Text("Not a numeric PIN") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = email, onValueChange = { email = it.trim(); msg = null },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Recovery email (optional, must differ from your account email)") },
                    singleLine = true,
                )
                msg?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}
