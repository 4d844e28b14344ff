package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.theme.NxSpace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owner "Change passcode": sets or changes the passcode that editing,
 * deleting or cancelling a saved bill asks for, and lists where it was used.
 */
@Composable
fun ChangePasscodeScreen() {
    val context = LocalContext.current
    // With no access token the screen renders nothing at all.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()

    var st by remember { mutableStateOf<JsonObject?>(null) }
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    val oldState = remember { mutableStateOf("") }
    var old by oldState
    val new1State = remember { mutableStateOf("") }
    var new1 by new1State
    val new2State = remember { mutableStateOf("") }
    var new2 by new2State
    val forgotState = remember { mutableStateOf(false) }
    var forgot by forgotState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState

    LaunchedEffect(reload) {
        runCatching {
            HopJsonApi.get(token, "/api/v1/hop/change-passcode").asJsonObject
        }.onSuccess { st = it }.onFailure { err = it.message }
    }

    // Until the status loads, or if loading it fails, isSet is false, so the form shows no
    // current-passcode field.
    val isSet = st?.get("is_set")?.asBoolean == true
    val digits = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = NxSpace.bottomClear),
        verticalArrangement = Arrangement.spacedBy(NxSpace.item),
    ) {
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        ) {
            Column(
                Modifier.padding(
                    horizontal = NxSpace.cardH, vertical = NxSpace.cardV,
                ),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    if (isSet) "Passcode is set" else "No passcode yet",
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Editing, deleting or cancelling a saved bill asks for this " +
                        "passcode — the owner's OK for every change.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
            }
        }

        if (isSet && !forgot) {
            OutlinedTextField(
                value = old,
                onValueChange = { old = it.filter(Char::isDigit).take(8) },
                label = { Text("Current passcode") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = digits,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (forgot) {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Your login password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = new1,
            onValueChange = { new1 = it.filter(Char::isDigit).take(8) },
            label = { Text("New passcode (4–8 digits)") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = digits,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = new2,
            onValueChange = { new2 = it.filter(Char::isDigit).take(8) },
            label = { Text("Type it again") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = digits,
            modifier = Modifier.fillMaxWidth(),
        )
        // The mismatch hint waits until the second field has input, so it does not show while the
        // first is still being typed.
        if (new2.isNotEmpty() && new1 != new2) {
            Text(
                "The two passcodes do not match",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }

        // Save is enabled only when the new code has 4–8 digits and both entries match. The first
        // passcode needs no other proof. A reset needs a non-blank login password. A change needs
        // at least 4 digits of the current code. busy blocks a second tap while a save is running.
        val ready = !busy && new1.length in 4..8 && new1 == new2 &&
            if (!isSet) true
            else if (forgot) password.isNotBlank() else old.length >= 4

        Button(
            onClick = {
                busy = true
                err = null
                msg = null
                val body = mutableMapOf("new" to new1)
                when {
                    !isSet -> Unit
                    forgot -> body["password"] = password
                    else -> body["old"] = old
                }
                scope.launch {
                    changePasscodeRequest(token, body, isSet, new1State, msgState, oldState, new2State, passwordState,
                        forgotState, reloadState, errState, busyState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = ready,
        ) { Text(if (busy) "Saving…" else if (isSet) "Change passcode" else "Set passcode") }

        if (isSet) {
            // Switching between the current-passcode and login-password routes clears the old
            // error but keeps the typed fields.
            TextButton(onClick = {
                forgot = !forgot
                err = null
            }) {
                Text(
                    if (forgot) "I remember it"
                    else "Forgot it? Reset with your login password",
                )
            }
        }

        msg?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
        err?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // Passing reload makes the list refetch after each successful save.
        PasscodeUsesList(token = token, reload = reload)
    }
}

/** What a changing tap actually used — the passcode, the maker rule, or an approval. */
@Composable
private fun PasscodeUsesList(token: String, reload: Int) {
    var rows by remember { mutableStateOf<List<JsonObject>?>(null) }
    LaunchedEffect(reload) {
        // Any failure leaves rows null, and the whole section is then hidden rather than shown as
        // empty.
        rows = runCatching {
            HopJsonApi.get(token, "/api/v1/hop/passcode-uses?limit=50").asJsonObject
                .getAsJsonArray("uses").map { it.asJsonObject }
        }.getOrNull()
    }
    val list = rows ?: return
    val how = mapOf(
        "passcode" to "Passcode",
        "maker" to "Own bill (within the hours)",
        "approval" to "With approval",
        "locked" to "Locked (too many wrong tries)",
    )
    // A missing or JSON-null field reads as "". A numeric field reads as its text form, so ok 0
    // becomes "0".
    fun s(o: JsonObject, k: String) = o.get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""
    Text(
        "Passcode used",
        modifier = Modifier.padding(top = NxSpace.item),
        fontWeight = FontWeight.SemiBold,
    )
    if (list.isEmpty()) {
        Text(
            "Nobody has changed a saved bill yet.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    list.forEach { r ->
        val bad = s(r, "ok") == "0"
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        ) {
            Column(
                Modifier.padding(
                    horizontal = NxSpace.cardH, vertical = NxSpace.cardV,
                ),
            ) {
                Text(
                    "${s(r, "user_name").ifBlank { "Someone" }} · " +
                        (how[s(r, "how")] ?: s(r, "how")) + if (bad) " · wrong" else "",
                    fontWeight = FontWeight.SemiBold,
                    color = if (bad) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    "${s(r, "action")} ${s(r, "txn_number")} · " +
                        "${s(r, "at").take(16).replace('T', ' ')} UTC",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
