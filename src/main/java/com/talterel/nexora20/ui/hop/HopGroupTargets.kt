package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.launch

private const val GT = "/api/v1/hop/work/targets/groups"

/**
 * Group targets by region / team / category: each row shows the target vs
 * achieved and the shortfall, with its enabled actions (unpublish asks for a
 * typed reason). Users who can manage pick a dimension and key, a basis and an
 * amount, and publish a target.
 */
@Composable
fun HopGroupTargetsCard(token: String, g: JsonObject, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val enabled = g.getAsJsonArray("enabled")?.mapNotNull {
        if (it.isJsonPrimitive) it.asString else null
    } ?: emptyList()
    val labels = g.getAsJsonObject("labels")

    var choices by remember { mutableStateOf<JsonObject?>(null) }
    // With no enabled dimensions, dim is blank and the publish form stays hidden.
    var dim by remember { mutableStateOf(enabled.firstOrNull() ?: "") }
    var key by remember { mutableStateOf<JsonObject?>(null) }
    var keyMenu by remember { mutableStateOf(false) }
    var basis by remember { mutableStateOf("billed") }
    var amount by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var unpub by remember { mutableStateOf<Long?>(null) }
    var reason by remember { mutableStateOf("") }

    fun post(path: String, body: Map<String, Any?>) {
        busy = true; err = null
        scope.launch {
            // Caller keys are added first, so this fresh operation_key always overrides any in
            // body. Every call, including a repeat tap, gets a new key.
            runCatching { HopJsonApi.post(token, path, body + mapOf("operation_key" to UUID.randomUUID().toString())) }
                .onSuccess { amount = ""; onChanged() }
                .onFailure { err = it.message }
            // This runs after both success and failure, so buttons re-enable either way.
            busy = false
        }
    }

    val manage = wb(g, "can_manage")
    // Choices are fetched only for users who can manage, and again whenever that flag changes. If
    // the fetch fails, choices stays null, so the picker keeps showing "Loading…" beside the
    // error.
    LaunchedEffect(manage) {
        if (manage) {
            runCatching { HopJsonApi.get(token, "$GT/choices").asJsonObject }
                .onSuccess { choices = it }.onFailure { err = it.message }
        }
    }

    unpub?.let { id ->
        AlertDialog(
            onDismissRequest = { unpub = null },
            title = { Text("Unpublish target") },
            text = {
                OutlinedTextField(value = reason, onValueChange = { reason = it.take(300) },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Reason (required)") })
            },
            confirmButton = { TextButton(onClick = {
                unpub = null; post("$GT/$id/unpublish", mapOf("reason" to reason.trim())); reason = ""
            }, enabled = reason.isNotBlank() && !busy) { Text("Unpublish") } },
            dismissButton = { TextButton(onClick = { unpub = null }) { Text("Cancel") } },
        )
    }

    WkCard {
        Text("By ${enabled.joinToString(" / ")} — ${ws(g, "period")}", color = WK_INK, fontWeight = FontWeight.Bold)
        val rows = wlist(g, "rows")
        if (rows.isEmpty()) Text("No region / team / category target for this period yet.", color = WK_MUTED, fontSize = 12.sp)
        for (r in rows) {
            Text(ws(r, "dim_label"), color = WK_INK, fontWeight = FontWeight.SemiBold)
            Text("${ws(r, "dimension_label")} · ${if (ws(r, "basis") == "orders") "orders brought" else "billed"} · ${ws(r, "status")}", color = WK_MUTED, fontSize = 12.sp)
            Text(
                "Target ${wkInr(wd(r, "amount"))} · achieved ${wkInr(wd(r, "achieved"))}" +
                    (if (r.has("pct") && !r.get("pct").isJsonNull) " (${wd(r, "pct")} %)" else "") +
                    " · short ${wkInr(wd(r, "shortfall"))}",
                color = WK_INK, fontSize = 13.sp,
            )
            // Unpublish goes through the reason dialog. Every other enabled action posts an empty
            // body to its own path.
            for (a in wlist(r, "actions").filter { wb(it, "enabled") }) {
                OutlinedButton(onClick = {
                    if (ws(a, "key") == "unpublish") { reason = ""; unpub = wl(r, "id") }
                    else post("$GT/${wl(r, "id")}/${ws(a, "key")}", emptyMap())
                }, enabled = !busy) { Text(ws(a, "label")) }
            }
        }

        if (manage && dim.isNotBlank()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keys come from a per-dimension list in choices, so changing the dimension drops
                // the picked key.
                for (d in enabled) FilterChip(selected = dim == d, onClick = { dim = d; key = null },
                    label = { Text((labels?.let { ws(it, d) } ?: d).substringBefore(" (")) })
            }
            val opts = choices?.let { wlist(it, dim) } ?: emptyList()
            Box {
                OutlinedButton(onClick = { keyMenu = true }) {
                    Text(key?.let { ws(it, "label") } ?: if (choices == null) "Loading…" else if (opts.isEmpty()) "Nothing to pick yet" else "Pick…")
                }
                DropdownMenu(expanded = keyMenu, onDismissRequest = { keyMenu = false }) {
                    for (c in opts) DropdownMenuItem(text = { Text(ws(c, "label")) },
                        onClick = { key = c; keyMenu = false })
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = basis == "billed", onClick = { basis = "billed" }, label = { Text("Billed amount") })
                FilterChip(selected = basis == "orders", onClick = { basis = "orders" }, label = { Text("Orders brought") })
            }
            // Only digits and dots get through, so "1.2.3" is possible. It does not parse, and the
            // publish button stays disabled.
            OutlinedTextField(value = amount, onValueChange = { amount = it.filter { c -> c.isDigit() || c == '.' } },
                modifier = Modifier.fillMaxWidth(), label = { Text("Target amount (₹)") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            // Publishing needs a picked key and an amount above zero. "0", "." and text that does
            // not parse all count as 0.0.
            Button(enabled = !busy && key != null && (amount.toDoubleOrNull() ?: 0.0) > 0.0, onClick = {
                post(GT, mapOf("period" to ws(g, "period"), "dimension" to dim, "basis" to basis,
                    "key" to key?.let { ws(it, "key") }, "amount" to amount.toDoubleOrNull()))
            }) { Text("Publish target") }
        }
        err?.let { Text(it, color = WK_RED, fontSize = 12.sp) }
    }
}
