/*
 * Composables that show entries HopOffline keeps on the phone from offline use. Each entry is a
 * JsonObject carrying client_ref, made_at, an optional error and, for bills, meta and body
 * objects. Both composables read HopOffline.count as Compose state and use it as a remember key,
 * so their cached lists are rebuilt whenever that value changes. HopOfflineCard counts and lists
 * entries with an error and lets the user remove them. HopOfflineBillsBar lists the bills for one
 * txnType, builds share text and, on delete, also passes the bill number to
 * HopOfflineNumbers.giveBack.
 */
package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.util.AlertDialog
import java.text.NumberFormat
import kotlinx.coroutines.launch

@Composable
fun HopOfflineCard() {
    val ctx = LocalContext.current
    val tick by HopOffline.count
    // Counts entries that carry an "error" key. It is recomputed only when tick changes, not on
    // every recomposition.
    val n = remember(tick) { HopOffline.items(ctx).count { it.asJsonObject.get("error") != null } }
    var open by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so items is called once when the card first enters composition and not again
    // on recomposition.
    LaunchedEffect(Unit) { HopOffline.items(ctx) }
    // With no rejected entries the composable returns before emitting anything, so neither the
    // button nor the dialog is shown. The open flag stays remembered.
    if (n == 0) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text(
                if (n == 1) "⚠ 1 change not accepted" else "⚠ $n changes not accepted",
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    if (!open) return
    // Not wrapped in remember, so the rejected entries are read again from HopOffline each time
    // the open dialog recomposes.
    val list: List<JsonObject> = HopOffline.items(ctx).map { it.asJsonObject }.filter { it.get("error") != null }
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // Reads the stored items and sets msg, which then appears above the list. No
                    // entry is removed or changed here, so the list stays the same.
                    HopOffline.items(ctx)
                    msg = "Will be sent again next time the app is connected."
                }
            }) { Text("Send again") }
        },
        dismissButton = { TextButton(onClick = { open = false }) { Text("Close") } },
        title = { Text("Changes not saved on the server") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "These were made without internet and the server did not accept them. " +
                        "Fix and make them again, or remove them.",
                    style = MaterialTheme.typography.bodySmall,
                )
                msg?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                for (it in list) {
                    Column {
                        Text(it.get("title").asString, fontWeight = FontWeight.SemiBold)
                        // A blank or missing firm_name is dropped, so the subtitle is just
                        // made_at. Otherwise it becomes made_at followed by " · " and the firm.
                        val firm = it.get("firm_name")?.asString?.takeIf { s -> s.isNotBlank() }
                        Text(
                            it.get("made_at").asString + (if (firm != null) " · $firm" else ""),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        val err = it.get("error")?.asString
                        if (err != null) {
                            Text("⚠ $err", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        Row {
                            // Removes by client_ref and leaves the dialog open. The dialog then
                            // shows whatever rejected entries are left on its next recomposition.
                            TextButton(onClick = {
                                HopOffline.remove(ctx, it.get("client_ref").asString)
                            }) {
                                Text("Remove")
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Bills saved on this phone while offline, shown in their voucher page.
 * Each row can be shared or deleted. Renders nothing when empty.
 */
@Composable
fun HopOfflineBillsBar(txnType: Int) {
    val ctx = LocalContext.current
    val tick by HopOffline.count          // recompute after add/remove
    val bills = remember(tick, txnType) { HopOffline.bills(ctx, txnType) }
    var askDelete by remember { mutableStateOf<JsonObject?>(null) }
    if (bills.isEmpty()) return
    // Rounds to at most two fraction digits, and whole values show none. For example, 10.0 prints
    // as "10" and 1499.5 prints as "1,499.5".
    val inr = remember { NumberFormat.getNumberInstance(java.util.Locale("en", "IN")).apply { maximumFractionDigits = 2 } }
    Column(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (b in bills) {
            // A missing meta or body becomes an empty object, so later lookups return null or fall
            // back instead of throwing.
            val meta = b.getAsJsonObject("meta") ?: JsonObject()
            val body = b.getAsJsonObject("body") ?: JsonObject()
            // Tries meta.txn_number first, then body.txn_number, and shows "No number" when both
            // are missing or JSON null.
            val number = meta.metaString("txn_number") ?: body.get("txn_number")?.takeIf { !it.isJsonNull }?.asString ?: "No number"
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(number, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        // The amount is taken only from meta. When it is missing the row shows no
                        // price.
                        val amt = meta.get("amount")?.takeIf { !it.isJsonNull }?.asDouble
                        if (amt != null) {
                            Text("₹" + inr.format(amt), fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // Nulls are dropped before joining. Party plus made_at gives "party ·
                    // made_at", and if both are absent the line is empty.
                    val sub = listOfNotNull(meta.metaString("party"), b.get("made_at")?.asString)
                        .joinToString(" · ")
                    Text(sub, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                    val e = b.get("error")?.asString
                    if (e != null) {
                        Text("⚠ Not accepted: $e", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    Row {
                        TextButton(onClick = { shareOfflineBill(ctx, b, inr) }) { Text("Share") }
                        TextButton(onClick = { askDelete = b }) { Text("Delete") }
                    }
                }
            }
        }
    }
    // Delete asks for confirmation first. The number handed to giveBack comes only from
    // meta.txn_number, and the body fallback used for the card title is not considered here.
    askDelete?.let { bill ->
        val meta = bill.getAsJsonObject("meta") ?: JsonObject()
        val number = meta.metaString("txn_number")
        AlertDialog(
            onDismissRequest = { askDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    HopOffline.remove(ctx, bill.get("client_ref").asString)
                    if (number != null) HopOfflineNumbers.giveBack(ctx, txnType, number)
                    askDelete = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { askDelete = null }) { Text("Cancel") } },
            title = { Text("Delete this bill?") },
            text = {
                Text(
                    (if (number != null) "Bill $number " else "This bill ") +
                        "will be deleted." +
                        (if (number != null) " If it was the last one, the next bill gets this number again." else ""),
                )
            },
        )
    }
}

/**
 * Returns null for a missing key and also for an explicit JSON null.
 */
private fun JsonObject.metaString(k: String): String? = this.get(k)?.takeIf { !it.isJsonNull }?.asString

/**
 * Builds a plain-text summary of one bill and opens the system share chooser with it.
 */
private fun shareOfflineBill(ctx: Context, b: JsonObject, inr: NumberFormat) {
    val meta = b.getAsJsonObject("meta") ?: JsonObject()
    val body = b.getAsJsonObject("body") ?: JsonObject()
    val lines = body.getAsJsonArray("lines")?.map { el ->
        val o = el.asJsonObject
        // A missing qty, rate or tax_pct counts as 0.0. A zero tax adds no GST suffix.
        val qty = o.get("qty")?.asDouble ?: 0.0
        val rate = o.get("rate")?.asDouble ?: 0.0
        val tax = o.get("tax_pct")?.asDouble ?: 0.0
        // Whole quantities print without ".0". For example, qty 2.0, rate 150 and tax 18.0 give
        // "item × 2 @ ₹150 + 18% GST", while qty 1.5 stays "1.5".
        val q = if (qty % 1.0 == 0.0) qty.toLong().toString() else qty.toString()
        "${o.s("item_name")} × $q @ ₹${inr.format(rate)}${if (tax > 0) " + ${if (tax % 1.0 == 0.0) tax.toLong() else tax}% GST" else ""}"
    } ?: emptyList()
    // Uses meta.firm and falls back to the entry's top-level firm_name when meta.firm is blank.
    val firm = meta.s("firm").ifBlank { b.s("firm_name") }
    val text = buildString {
        if (firm.isNotBlank()) appendLine(firm)
        // The bill number prefers meta and falls back to body. The date always comes from
        // body.txn_date, and it is empty if missing.
        appendLine("Bill ${meta.s("txn_number").ifBlank { body.s("txn_number") }} · ${body.s("txn_date")}")
        val party = meta.s("party")
        if (party.isNotBlank()) appendLine("To: $party")
        appendLine()
        for (l in lines) appendLine(l)
        // The total line is added only when meta.amount is present. It is preceded by a blank
        // separator line.
        meta.get("amount")?.takeIf { !it.isJsonNull }?.asDouble?.let {
            appendLine()
            append("Total ₹" + inr.format(it))
        }
    }.trim()
    // Any failure to start the chooser is swallowed, so pressing Share then does nothing.
    runCatching {
        val i = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity context.
        ctx.startActivity(Intent.createChooser(i, "Share bill").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Like metaString, but yields "" for a missing or JSON-null value so callers can use ifBlank and
 * isNotBlank.
 */
private fun JsonObject.s(k: String): String = this.get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""
