package com.talterel.nexora20.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Soft auto-fill for a GSTIN: once the id is a valid shape, look it up
 * (`GET /api/v1/masters/gstin-lookup`) and hand the first non-blank name (or null) + the whole
 * payload to [onFound]. Best-effort: a warning is shown when the lookup fails or returns
 * neither a name nor an address.
 */
@Composable
fun GstinAutoFill(gstin: String, onFound: (name: String?, raw: JsonObject) -> Unit) {
    val ctx = LocalContext.current
    var looking by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf("") }
    val upper = gstin.trim().uppercase()

    LaunchedEffect(upper) {
        failed = false
        // The warning is cleared on every edit. A GSTIN that already succeeded is not fetched
        // again.
        if (upper.length != 15 || upper == done) return@LaunchedEffect
        if (!Regex("\\d{2}[A-Z]{5}\\d{4}[A-Z][A-Z0-9]Z[A-Z0-9]").matches(upper)) return@LaunchedEffect
        // Each keystroke changes the key and cancels this effect, so the lookup only runs once
        // input has stayed unchanged for 500 ms.
        delay(500)
        // Without a token the lookup is skipped and no warning is shown.
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@LaunchedEffect
        looking = true
        runCatching {
            HopJsonApi.get(token, "/api/v1/masters/gstin-lookup?gstin=$upper").asJsonObject
        }.onSuccess { obj ->
            done = upper
            // The first non-blank value wins, in this order.
            val name = listOf("trade_name", "company", "legal_name", "billing_name")
                .firstNotNullOfOrNull { k ->
                    obj.get(k)?.takeIf { it.isJsonPrimitive && !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
                }
            // A missing name alone is not a failure. The warning shows only when the address is
            // also absent or blank, and onFound still runs.
            failed = name == null && obj.get("address")?.takeIf { it.isJsonPrimitive }?.asString.isNullOrBlank()
            onFound(name, obj)
        }.onFailure { if (it !is CancellationException) failed = true }
        looking = false
    }

    when {
        looking -> NxSoftNote("Looking up GSTIN…", NxNoteKind.WORKING)
        failed -> NxSoftNote("Couldn't fetch details for this GSTIN — please type them.", NxNoteKind.WARN)
        else -> Unit
    }
}
