package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.data.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun authPost(
    path: String,
    body: JsonObject,
): Pair<Boolean, JsonObject> = withContext(Dispatchers.IO) {
    val url = RetrofitClient.getBaseUrl().trimEnd('/') + path
    RetrofitClient.helperClient(60).newCall(
        Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build(),
    ).execute().use { resp ->
        val parsed = runCatching {
            // An empty or non-JSON body becomes an empty object, so callers always get a
            // JsonObject and fall through to the generic error text.
            JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
        }.getOrNull() ?: JsonObject()
        // A missing "success" field counts as success; only an HTTP error or an explicit false
        // fails the call.
        Pair(resp.isSuccessful && parsed.get("success")?.asBoolean != false, parsed)
    }
}

/**
 * The nested error.message takes priority over a top-level message, with a fixed fallback when
 * neither is present.
 */
private fun errorText(json: JsonObject): String =
    json.get("error")?.takeIf { it.isJsonObject }?.asJsonObject
        ?.get("message")?.takeIf { it.isJsonPrimitive }?.asString
        ?: json.get("message")?.takeIf { it.isJsonPrimitive }?.asString
        ?: "Something went wrong — try again"

/**
 * "Forgot User ID" dialog with two recovery routes:
 *   1. registered secret question (+ its answer) → shows the ID directly
 *   2. email → the user ID is sent to the email on file
 * On confirmation, [onFound] receives the found user ID.
 */
@Composable
fun ForgotUserIdDialog(
    onDismiss: () -> Unit,
    onFound: (String) -> Unit,
) {
    // This scope is cancelled when the dialog leaves composition, which also drops any request
    // still in flight.
    val scope = rememberCoroutineScope()
    var login by remember { mutableStateOf("") }
    var question by remember { mutableStateOf<String?>(null) }
    var answer by remember { mutableStateOf("") }
    var foundId by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    fun call(path: String, body: JsonObject, onOk: (JsonObject) -> Unit) {
        // Clearing the old message first keeps a stale error from sitting beside a new request.
        busy = true; msg = null
        scope.launch {
            // Any exception thrown by the request is shown as a connectivity message. A server
            // rejection takes the errorText path instead.
            runCatching { authPost(path, body) }
                .onSuccess { (ok, json) -> if (ok) onOk(json) else msg = errorText(json) }
                .onFailure { msg = "No internet — try again" }
            // This runs after either outcome, so the buttons are enabled again once the request
            // ends.
            busy = false
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Forgot User ID") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Once an ID is found the inputs are hidden, and closing the dialog is the only
                // way to leave this state.
                if (foundId != null) {
                    Text("Your user ID is")
                    Text(foundId!!, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "You can also sign in with your email address.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        "Type the email or mobile number on your account.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Editing the login drops a loaded question, so a question fetched for one
                    // login is never answered against another.
                    OutlinedTextField(
                        value = login,
                        onValueChange = { login = it; question = null; msg = null },
                        label = { Text("Email / Mobile") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (question == null) {
                        // No question loaded yet → offer the email route
                        // or pick the secret-question route.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OutlinedButton(
                                onClick = {
                                    call("/api/v1/auth/forgot-user-id/email",
                                        JsonObject().apply { addProperty("login", login.trim()) })
                                    { data ->
                                        val hint = data.getAsJsonObject("data")
                                            ?.get("email_hint")?.takeIf { !it.isJsonNull }?.asString
                                        // The success text is hedged because it shows for every
                                        // successful response. Without an email_hint it names no
                                        // address.
                                        msg = "If an account matches, its user ID was sent to " +
                                            (hint ?: "the email on file") + "."
                                    }
                                },
                                enabled = login.isNotBlank() && !busy,
                                modifier = Modifier.weight(1f),
                            ) { Text("Email my user ID") }
                            Button(
                                onClick = {
                                    call("/api/v1/auth/forgot-user-id/question",
                                        JsonObject().apply { addProperty("login", login.trim()) })
                                    { data ->
                                        val q = data.getAsJsonObject("data")
                                            ?.get("secret_question")?.takeIf { !it.isJsonNull }?.asString
                                        // A blank question is treated the same as none, so the
                                        // user is never asked an empty prompt.
                                        if (q.isNullOrBlank()) {
                                            msg = "No secret question found for that — try email, or ask your company admin."
                                        } else question = q
                                    }
                                },
                                enabled = login.isNotBlank() && !busy,
                                modifier = Modifier.weight(1f),
                            ) { Text("Use secret question") }
                        }
                    } else {
                        Text(question!!, fontWeight = FontWeight.SemiBold)
                        Text(
                            "Don't know the answer, or never set one? Use the email code, or ask your company admin.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        OutlinedTextField(
                            value = answer,
                            onValueChange = { answer = it; msg = null },
                            label = { Text("Your answer") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Button(
                            onClick = {
                                call("/api/v1/auth/forgot-user-id",
                                    JsonObject().apply {
                                        addProperty("login", login.trim())
                                        // The login is trimmed but the answer is sent exactly as
                                        // typed.
                                        addProperty("secret_answer", answer)
                                    }
                                ) { data -> foundId = data.getAsJsonObject("data")?.get("username")?.asString }
                            },
                            enabled = answer.isNotBlank() && !busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Find my user ID") }
                    }
                    msg?.let {
                        Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            if (foundId != null) {
                // The enclosing check guarantees foundId is non-null here. onFound runs before the
                // dialog is dismissed.
                TextButton(onClick = { onFound(foundId!!); onDismiss() }) { Text("Sign in") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
