package com.talterel.nexora20.ui.hop

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.util.HopDocLayout
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale

/**
 * A blank date is returned unchanged instead of being passed to the formatter.
 */
private fun formatDate(ymd: String): String = if (ymd.isBlank()) ymd else HopDocLayout.vyaparDate(ymd)

/**
 * Returns "" when the key is missing, JSON null, or an object or array, so callers never handle
 * null. Numbers come back as their string form.
 */
private fun JsonObject.optString(k: String): String = get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString ?: ""

@Composable
fun HopRemindersScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val scheme = MaterialTheme.colorScheme
    // With no stored access token the screen renders nothing. The token is read once per
    // composition, and the fetch below is keyed only on reload, so a changed token alone does not
    // refetch.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    // Created once per composition lifetime. The en-IN locale formats amounts in rupees with
    // Indian digit grouping.
    val inr = remember { NumberFormat.getCurrencyInstance(Locale("en", "IN")) }
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    // 0 = Payments, 1 = Service.
    var tab by remember { mutableStateOf(0) }

    // Runs on first composition and again each time reload is incremented. A failed fetch sets err
    // but keeps any earlier data, so stale lists stay visible under the error.
    LaunchedEffect(reload) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/reminders").asJsonObject }
            .onSuccess {
                data = it
                err = null
            }
            .onFailure { err = it.message }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Reminders", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("Payments", "Service").forEachIndexed { i, label ->
                FilterChip(selected = tab == i, onClick = { tab = i; msg = null; err = null }, label = { Text(label) })
            }
        }

        if (tab == 1) {
            ServiceReminders(token)
            // Leaves the Column lambda early, so nothing of the Payments tab is composed while
            // Service is selected.
            return@Column
        }

        Text(
            "Money to collect. Tap WhatsApp or Email to remind the customer — your message from Settings → Sharing.",
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurface.copy(alpha = 0.65f),
        )

        // Posts an empty JSON object and clears the previous message and error first, so only this
        // call's outcome is shown.
        fun bulk(path: String, successLabel: String) {
            scope.launch {
                msg = null
                err = null
                runCatching { HopJsonApi.post(token, path, JsonObject()).asJsonObject }
                    .onSuccess {
                        // Takes "marked_paid" when present, otherwise "count", otherwise 0. This
                        // lets one handler report the result of both bulk endpoints.
                        val n = it.get("marked_paid")?.asInt ?: it.get("count")?.asInt ?: 0
                        msg = "$successLabel for $n bill(s)."
                        // Triggers the LaunchedEffect above to refetch, so the buckets reflect the
                        // bills just changed.
                        reload++
                    }
                    .onFailure { err = it.message }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { bulk("/api/v1/hop/reminders/mark-paid", "Marked paid") }, modifier = Modifier.weight(1f)) {
                Text("Mark paid")
            }
            OutlinedButton(onClick = { bulk("/api/v1/hop/reminders/send-bulk", "Reminders sent") }, modifier = Modifier.weight(1f)) {
                Text("Send reminder")
            }
        }
        msg?.let { Text("✓ $it", style = MaterialTheme.typography.bodySmall, color = Color(0xFF16A34A)) }

        err?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = scheme.error) }

        // With no data yet, "Loading…" shows only while there is no error. After a failed first
        // load, only the error text is shown.
        val d = data ?: run {
            if (err == null) Text("Loading…")
            return@Column
        }
        val totals = d.getAsJsonObject("totals")
        val buckets = listOf(
            Triple("overdue", "Overdue", Color(0xFFDC2626)),
            Triple("today", "Due today", Color(0xFFD97706)),
            Triple("soon", "Due in ${d.optString("soon_days")} days", Color(0xFF2563EB)),
        )
        // True when at least one of the three buckets has an entry. This picks between the "To
        // collect" header and the "All clear" summary.
        val anyDue = listOf("overdue", "today", "soon").any { d.getAsJsonArray(it).size() > 0 }
        var expanded by remember { mutableStateOf(false) }

        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = scheme.surface,
            border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.45f)),
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp)) {
                Row(
                    Modifier.fillMaxWidth().clickable { expanded = !expanded },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (anyDue) "To collect" else "All clear",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(if (expanded) "▲" else "▼", color = scheme.onSurface.copy(alpha = 0.65f))
                }
                if (expanded) {
                    listOf("overdue", "today", "soon").forEach { key ->
                        Text(
                            "$key: ${d.getAsJsonArray(key).size()}",
                            style = MaterialTheme.typography.bodySmall,
                            color = scheme.onSurface.copy(alpha = 0.65f),
                        )
                    }
                }
            }
        }

        if (!anyDue) {
            val later = d.getAsJsonObject("later")
            // A missing "later" object counts as zero bills and falls through to the
            // nothing-to-collect text.
            val n = later?.get("count")?.asInt ?: 0
            Text(
                if (n > 0) {
                    "Nothing due in the next ${d.optString("soon_days")} days. $n unpaid bill${if (n == 1) "" else "s"} (${inr.format(later?.get("total")?.asDouble ?: 0.0)}) fall due later — the first on ${formatDate(later?.optString("next_due") ?: "")}."
                } else {
                    "Nothing to collect right now — no unpaid sale invoice. 🎉"
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Empty buckets are skipped entirely. The header total is read from "totals" under the
        // same key and shows 0 when absent.
        for ((key, title, accent) in buckets) {
            val items = d.getAsJsonArray(key).map { it.asJsonObject }
            if (items.isEmpty()) continue
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("$title · ${items.size}", Modifier.weight(1f), color = accent, fontWeight = FontWeight.Bold)
                Text(inr.format(totals?.get(key)?.asDouble ?: 0.0), color = accent, fontWeight = FontWeight.Bold)
            }
            for (o in items) {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = scheme.surface,
                    shadowElevation = 1.dp,
                    border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.45f)),
                ) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("${o.optString("name")} • ${o.optString("invoice_no")}", fontWeight = FontWeight.Medium)
                            Text(
                                "Bal " + inr.format(o.get("balance")?.asDouble ?: 0.0) + " · " + formatDate(o.optString("due_date")),
                                style = MaterialTheme.typography.labelSmall,
                                color = scheme.onSurface.copy(alpha = 0.65f),
                            )
                        }
                        // wa.me takes the number as bare digits, so spaces, "+" and dashes are
                        // stripped, e.g. "+1 (555) 010-2000" becomes "15550102000". No button is
                        // shown when no digit remains.
                        val digits = o.optString("phone").filter { it.isDigit() }
                        if (digits.isNotEmpty()) {
                            TextButton(onClick = {
                                val uri = Uri.parse("https://wa.me/$digits")
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                            }) { Text("Remind") }
                        }
                    }
                }
            }
        }

        Text(
            "Turn on automatic reminders and the morning email in Settings → Reminders.",
            style = MaterialTheme.typography.labelSmall,
            color = scheme.onSurface.copy(alpha = 0.55f),
        )

        // Clears the success message but leaves err until the next successful fetch.
        TextButton(onClick = { reload++; msg = null }, modifier = Modifier.align(Alignment.End)) {
            Text("Refresh")
        }
    }
}
