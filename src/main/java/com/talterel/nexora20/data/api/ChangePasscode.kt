package com.talterel.nexora20.data.api

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.util.AlertDialog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request

/**
 * Change-passcode guard for the Hop workspace (set with POST
 * /api/v1/hop/change-passcode; bill edit / delete / cancel and the party
 * merge calls need it).
 *
 * The passcode is not kept: every guarded call asks for it again.
 */
object ChangePasscode {

    /**
     * The retried call carries the typed passcode in this header.
     */
    const val HEADER = "X-Nexora-Passcode"

    /** One pending ask: who is asking ("enter" | "set") and for what. */
    data class Ask(val kind: String, val message: String, val answer: CompletableDeferred<String?>)

    @Volatile
    private var code: String? = null
    @Volatile
    private var at: Long = 0L

    /** There is never a held passcode, so this is always null. */
    fun cached(): String? = null

    /** Clears any held passcode; nothing is kept between asks. */
    fun remember(c: String) {
        this.code = null
        this.at = 0L
    }

    fun forget() { code = null }

    /** The last problem to show next to the passcode box in the dialog. */
    val lastError: MutableState<String?> = mutableStateOf<String?>(null)

    /** Non-null while the dialog is on screen. */
    val asking = MutableStateFlow<Ask?>(null)

    /** Lets one ask show its dialog at a time; later asks wait their turn. */
    private val askLock = Mutex()

    /**
     * Called off the main thread from the interceptor; blocks the network
     * call until the user answers. null = cancelled or timed out.
     */
    fun ask(kind: String, message: String): String? = runBlocking {
        askLock.withLock {
            // Each ask gets its own deferred, so an answer to an older dialog cannot complete this
            // one.
            val a = Ask(kind, message, CompletableDeferred())
            asking.value = a
            try {
                // The timeout keeps a forgotten dialog from hanging the request forever.
                withTimeoutOrNull(180_000L) { a.answer.await() }
            } finally {
                // Clears the dialog only if it still shows this ask, so a newer ask that replaced it
                // stays on screen.
                if (asking.value === a) asking.value = null
            }
        }
    }

    /** True for the Hop calls the server guards. */
    fun isProtected(req: Request): Boolean {
        // The encoded path keeps percent-escapes, so these matches run against the raw path.
        val p = req.url.encodedPath
        if (p == "/api/v1/hop/parties/merge") return req.method == "POST"
        // For example, PATCH on /api/v1/hop/party-transactions/42 is guarded, while GET on
        // /api/v1/hop/party-transactions/42/cancel is not.
        if (!protectedPath.matches(p)) return false
        // cancel/bulk-delete are POST; edit/delete are PATCH/DELETE.
        return if (p.endsWith("/cancel") || p.endsWith("/bulk-delete")) req.method == "POST"
        else req.method == "PATCH" || req.method == "DELETE"
    }

    // /hop/party-transactions/{id} PATCH+DELETE, /{id}/cancel and /bulk-delete.
    // /parties/merge is matched above.
    private val protectedPath = Regex(
        """^/api/v1/hop/party-transactions/(\d+|\d+/cancel|bulk-delete)$"""
    )
}

/**
 * Shows the passcode prompt while [ChangePasscode] is asking. Confirming
 * completes the request with the typed digits; cancelling or dismissing
 * completes it with null. "set" asks for the passcode twice.
 */
@Composable
fun ChangePasscodeHost() {
    val ask by ChangePasscode.asking.collectAsState()
    // With no pending request, nothing is drawn.
    val a = ask ?: return
    // Keyed on the request, so each new prompt starts with empty fields instead of keeping digits
    // from an earlier one.
    var c by remember(a) { mutableStateOf("") }
    var c2 by remember(a) { mutableStateOf("") }
    // Confirm stays off until there are 4 to 8 digits. For "set", both fields must also match;
    // other kinds ignore the repeat field.
    val ok = c.length in 4..8 && (a.kind != "set" || c == c2)

    AlertDialog(
        onDismissRequest = { a.answer.complete(null) },
        confirmButton = {
            TextButton(onClick = { a.answer.complete(c) }, enabled = ok) {
                Text(if (a.kind == "set") "Set" else "OK")
            }
        },
        dismissButton = {
            TextButton(onClick = { a.answer.complete(null) }) { Text("Cancel") }
        },
        title = { Text(if (a.kind == "set") "Set change passcode" else "Change passcode") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(a.message, style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(
                    value = c,
                    // Digits only, at most 8.
                    onValueChange = { c = it.filter { ch -> ch.isDigit() }.take(8) },
                    label = { Text("Passcode") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                if (a.kind == "set") {
                    OutlinedTextField(
                        value = c2,
                        onValueChange = { c2 = it.filter { ch -> ch.isDigit() }.take(8) },
                        label = { Text("Repeat passcode") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                if (a.kind == "set") {
                    Text(
                        "Only the firm's owner should know it. Forgot it? Settings → Change passcode → reset with your login password.",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Local input errors take priority, so ChangePasscode.lastError shows only once
                // the typed digits pass these checks. An empty first field gives no length error,
                // so a fresh prompt does not open in red.
                val err = when {
                    c.isNotEmpty() && c.length < 4 -> "Use 4 to 8 digits."
                    // The mismatch message waits until something is typed in the repeat field, so
                    // it does not appear while the first field is still being filled.
                    a.kind == "set" && c2.isNotEmpty() && c != c2 -> "The two passcodes are not the same."
                    else -> ChangePasscode.lastError.value
                }
                err?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}
