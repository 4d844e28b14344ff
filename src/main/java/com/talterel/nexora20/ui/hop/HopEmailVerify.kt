package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.ui.update.ActiveUi
import kotlinx.coroutines.launch

/**
 * Email-verification status for the saved address (business UI only): "✓ Verified" or
 * "Not verified" with a button that opens the code dialog.
 * The proof is typing the 6-digit code emailed to the saved address.
 */
@Composable
fun HopEmailVerifyRow(email: String) {
    if (ActiveUi.current != "business") return
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val verified = remember { mutableStateOf<Boolean?>(null) }
    val savedEmail = remember { mutableStateOf("") }
    val bump = remember { mutableIntStateOf(0) }
    val open = remember { mutableStateOf(false) }

    // Keyed on bump so that a confirmed code refetches the profile. If the fetch fails, verified
    // stays null and the row stays hidden.
    LaunchedEffect(token, bump.intValue) {
        runCatching { HopJsonApi.get(token, "/api/v1/me/profile").asJsonObject }
            .onSuccess {
                // A missing or JSON-null email_verified counts as not verified.
                verified.value = it.get("email_verified")?.takeIf { e -> !e.isJsonNull }?.asBoolean == true
                savedEmail.value = it.get("email")?.takeIf { e -> !e.isJsonNull }?.asString ?: ""
            }
    }

    // Nothing is drawn until the first profile load succeeds.
    val v = verified.value ?: return
    if (savedEmail.value.isBlank()) return
    if (!savedEmail.value.trim().equals(email.trim(), ignoreCase = true)) {
        // a different typed address -> only a hint; the page's Save button commits it
        Text("Save first, then verify the new email.", color = WK_MUTED, fontSize = 12.sp)
        return
    }
    if (v) {
        Text("✓ Verified", color = Color(0xFF15803D),
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Not verified", color = Color(0xFFB45309),
            fontSize = 12.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = { open.value = true }) {
            Text("Verify email →", color = WK_CYAN, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    if (open.value) {
        // onDone closes the dialog and bumps the key, so the refetch can switch the row to "✓
        // Verified".
        EmailCodeDialog(email = savedEmail.value, onClose = { open.value = false }, onDone = {
            open.value = false; bump.intValue++
        })
    }
}

@Composable
private fun EmailCodeDialog(email: String, onClose: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Read again on every request instead of captured once, so a sign-out while the dialog is open
    // is noticed at click time.
    fun tok() = NexoraAppGraph.tokenManager(ctx).peekAccessToken()

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color.White
        ) {
            Column {
                Row(
                    Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 10.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Verify email", fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    HopNoteMiniButton()
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.Close, contentDescription = "Close")
                    }
                }
                HorizontalDivider()
                Column(
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("We send a 6-digit code to $email. Type it here to confirm the email is yours — then nobody else can take it.",
                        color = WK_MUTED, fontSize = 13.sp)
                    OutlinedButton(
                        onClick = {
                            busy.value = true; msg.value = null
                            scope.launch {
                                runCatching {
                                    // With no token, checkNotNull throws IllegalStateException.
                                    // runCatching catches it, and it is shown as a send failure.
                                    HopJsonApi.post(
                                        checkNotNull(tok()), "/api/v1/vendor/profile/verify-email/request",
                                        mapOf("email" to email)
                                    )
                                }.onSuccess { msg.value = "Code sent — check $email." }
                                    .onFailure { msg.value = "Could not send the code: ${it.message}" }
                                // Cleared after either outcome. Both buttons share busy, so
                                // sending and confirming can never overlap.
                                busy.value = false
                            }
                        },
                        enabled = !busy.value, modifier = Modifier.fillMaxWidth()
                    ) { Text("Email me a code") }
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                        label = { Text("Emailed code (6 digits)") },
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    msg.value?.let { Text(it, color = WK_MUTED, fontSize = 13.sp) }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = onClose) { Text("Cancel") }
                    Button(
                        onClick = {
                            busy.value = true; msg.value = null
                            scope.launch {
                                runCatching {
                                    HopJsonApi.post(
                                        checkNotNull(tok()), "/api/v1/vendor/profile/verify-email/confirm",
                                        mapOf("email" to email, "code" to code.value)
                                    ).asJsonObject
                                }.onSuccess {
                                    // A wrong or expired code comes back as a successful response
                                    // carrying this exact message. Any other successful body is
                                    // treated as verified.
                                    if (it.get("message")?.asString == "Code incorrect or expired.")
                                        msg.value = "Code incorrect or expired."
                                    else { msg.value = "Verified ✓"; onDone() }
                                }.onFailure { msg.value = "Could not verify: ${it.message}" }
                                busy.value = false
                            }
                        },
                        enabled = !busy.value && code.value.length == 6
                    ) { Text("Confirm code") }
                }
            }
        }
    }
}

// ─────────── "My profile" pane (/api/v1/me/profile) ───────────

@Composable
fun HopMyProfilePane() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return

    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val saved = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val reloadKey = remember { mutableIntStateOf(0) }

    // On failure the error is shown, saved stays null, and Save stays disabled.
    LaunchedEffect(token, reloadKey.intValue) {
        runCatching { HopJsonApi.get(token, "/api/v1/me/profile").asJsonObject }
            .onSuccess {
                // A missing key and a JSON null both become "".
                fun str(k: String) = if (it.get(k) == null || it.get(k).isJsonNull) "" else it.get(k).asString
                val s = Triple(str("full_name"), str("phone"), str("email"))
                // Only the first load fills the fields. Later reloads refresh the baseline but
                // keep what the user has typed.
                if (saved.value == null) { name.value = s.first; phone.value = s.second; email.value = s.third }
                saved.value = s
            }
            .onFailure { msg.value = it.message }
    }

    // Resolved during composition so the click handler can use it.
    val savedWord = stringResource(R.string.my_profile_saved)
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.my_profile_why), color = WK_MUTED, fontSize = 13.sp)
        OutlinedTextField(name.value, { name.value = it; msg.value = null },
            label = { Text("Full name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(phone.value, {
            // Keeps digits, '+' and spaces, up to 16 characters, so "(555) 123-4567" becomes "555
            // 1234567".
            phone.value = it.filter { c -> c.isDigit() || c == '+' || c == ' ' }.take(16); msg.value = null
        }, label = { Text("Phone (how the homeowner can call you)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth())
        // Trimmed on every change, so the address never has leading or trailing spaces. Spaces
        // inside it are kept.
        OutlinedTextField(email.value, { email.value = it.trim(); msg.value = null },
            label = { Text("Email (leads + webhooks)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth())
        val s0 = saved.value
        // Name and phone are compared trimmed. Email is compared without case, so changing only
        // its case does not enable Save.
        val changed = s0 != null && (name.value.trim() != s0.first ||
            phone.value.trim() != s0.second || !email.value.equals(s0.third, ignoreCase = true))
        // A blank email is allowed. Any other email needs an '@'.
        val ok = !busy.value && changed && (email.value.isBlank() || email.value.contains("@"))
        Button(onClick = {
            busy.value = true; msg.value = null
            val base = s0!!
            val body = buildMap<String, String?> {
                if (name.value.trim() != base.first) put("full_name", name.value.trim())
                if (phone.value.trim() != base.second) put("phone", phone.value.trim())
                if (!email.value.equals(base.third, ignoreCase = true)) put("email", email.value)
            }
            scope.launch {
                runCatching { HopJsonApi.put(token, "/api/v1/me/profile", body).asJsonObject }
                    .onSuccess {
                        // A response with an "error" key is shown as that error even though the
                        // request succeeded. Otherwise the reload refreshes the baseline and
                        // re-keys the verify row.
                        if (it.get("error") == null) { msg.value = savedWord; reloadKey.intValue++ }
                        else msg.value = it.get("error").asString
                    }
                    .onFailure { msg.value = it.message }
                busy.value = false
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = ok) { Text("Save my profile") }
        // Keyed on the reload counter so the verify row refetches after a save
        if (s0 != null) {
            androidx.compose.runtime.key(reloadKey.intValue) {
                HopEmailVerifyRow(email.value)
            }
        }
        msg.value?.let { Text(it, color = WK_MUTED, fontSize = 13.sp) }
    }
}
