package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.util.AlertDialog
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Distributor "Price changes" screen.
 * Summary chips, margin alerts, category movements, and the changes list grouped by day.
 */
@Composable
fun DistPriceChangesScreen() {
    val ctx = LocalContext.current
    // Without an access token the screen returns before any state is created and draws nothing.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
        ?: return
    val scope = rememberCoroutineScope()
    var days by remember { mutableIntStateOf(30) }
    var field by remember { mutableStateOf("") }
    var searchQ by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("changes") } // changes | all | first
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var apply by remember { mutableStateOf<JsonObject?>(null) }

    // Any change to a filter or to reload cancels the running request and starts a new one, so
    // each keystroke in the search box restarts the fetch. On failure only err is set, so the last
    // loaded data stays on screen under the error text.
    LaunchedEffect(days, field, searchQ, kind, reload) {
        // Only the search text is user input, so only it is encoded. Spaces become "+" under form
        // encoding. field and kind come only from the fixed chip keys below.
        val qEnc = URLEncoder.encode(searchQ, "UTF-8")
        runCatching {
            HopJsonApi.get(
                token,
                "/api/v1/hop/dist/price-changes?days=$days&field=$field&q=$qEnc&kind=$kind",
            ).asJsonObject
        }.onSuccess {
            data = it
            err = null
        }.onFailure { err = it.message }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 112.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Price changes", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            "Every price the company (or you) changed: old → new, how much, and what it does to your stock and margins.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            style = MaterialTheme.typography.bodySmall,
        )

        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // 365 is the longest window and is labelled "1y" instead of "365d".
            for (d in listOf(7, 30, 90, 365)) {
                FilterChip(
                    selected = days == d, onClick = { days = d },
                    label = { Text(if (d == 365) "1y" else "${d}d") },
                )
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The empty key means no field filter and is sent as an empty "field=" parameter.
            for ((key, lbl) in listOf("" to "All", "purchase_price" to "DP", "mrp" to "MRP", "selling_price" to "To retailer")) {
                FilterChip(selected = field == key, onClick = { field = key }, label = { Text(lbl) })
            }
        }
        OutlinedTextField(
            value = searchQ, onValueChange = { searchQ = it }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search item") },
        )
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((key, lbl) in listOf("changes" to "Changes", "first" to "First prices", "all" to "All")) {
                FilterChip(selected = kind == key, onClick = { kind = key }, label = { Text(lbl) })
            }
        }

        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        data?.let { obj ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The stock value chip prefixes "+" for zero too, but only a strictly positive or
                // negative value gets tinted.
                listOf(
                    Triple("Changes", i(obj, "count").toString(), Color.Unspecified),
                    Triple("▲ Up / ▼ Down", "${i(obj, "ups")} / ${i(obj, "downs")}", Color.Unspecified),
                    Triple(
                        "Stock value",
                        (if (d(obj, "stock_value_effect") >= 0) "+" else "") +
                            rs(d(obj, "stock_value_effect")),
                        when {
                            d(obj, "stock_value_effect") > 0 -> UP
                            d(obj, "stock_value_effect") < 0 -> DOWN
                            else -> Color.Unspecified
                        },
                    ),
                ).forEach { (label, value, tint) ->
                    Surface(
                        Modifier.weight(1f), shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(label, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                            Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = tint)
                        }
                    }
                }
            }
            // The explanation appears only when there is a non-zero stock value effect to explain.
            if (d(obj, "stock_value_effect") != 0.0) {
                Text(
                    "Stock value = how much more (or less) the stock you hold now cost at the new DP.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // Missing or empty margin_alerts hides the whole alerts section, heading included.
            val alerts = arr(obj, "margin_alerts")
            if (alerts.isNotEmpty()) {
                Text("✨ Margin alerts", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                for (a in alerts) {
                    Surface(
                        Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFFFF4E5),
                        border = BorderStroke(1.dp, Color(0xFFF59E0B)),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(s(a, "name").orEmpty(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = Color.Unspecified,
                            ) {
                                Text(
                                    s(a, "title").orEmpty(),
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                                )
                            }
                            Text(
                                "Margin ${"%.1f".format(d(a, "old_margin"))}% → " +
                                    "${"%.1f".format(d(a, "new_margin"))}% · " +
                                    (if (d(a, "selling_price") > 0) "to retailer ${rs(d(a, "selling_price"))}" else "no to-retailer"),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                            )
                            val msg = s(a, "message").orEmpty()
                            if (msg.isNotEmpty()) {
                                Spacer(Modifier.height(4.dp))
                                Text(msg, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f))
                            }
                            Spacer(Modifier.height(6.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Both buttons open the same dialog with this alert. The dialog's
                                // wording depends on "candidate", not on which button was pressed.
                                if (d(a, "dp_new") > 0) {
                                    OutlinedButton(onClick = { apply = a }) { Text("Apply suggested margin") }
                                }
                                // candidate is compared as the string "1", so a numeric 1 or true
                                // from the server would not match.
                                if (s(a, "candidate") == "1") {
                                    TextButton(onClick = { apply = a }) { Text("Mark as fast-moving") }
                                }
                            }
                        }
                    }
                }
            }

            // The category strip is tinted UP when avg_pct is zero or above, and DOWN only when it
            // is negative.
            val cats = arr(obj, "categories")
            if (cats.isNotEmpty()) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (c in cats) {
                        val avg = d(c, "avg_pct")
                        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
                            Column(Modifier.padding(10.dp)) {
                                Text(s(c, "category").orEmpty(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                                Text(s(c, "direction").orEmpty().uppercase(), style = MaterialTheme.typography.labelSmall)
                                Text(
                                    "${if (avg >= 0) "+" else ""}${"%.1f".format(avg)}% · ${i(c, "items")} item(s)",
                                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                                    color = if (avg >= 0) UP else DOWN,
                                )
                            }
                        }
                    }
                }
            }

            // The insights block gets only the day window, not the field, search or kind filters.
            DistAiInsights("price-changes", "days=$days")

            val changes = arr(obj, "changes")
            // The empty message is shown, but the grouping below still runs. With no rows it
            // simply draws nothing.
            if (changes.isEmpty()) Text("No price changed in these days.", modifier = Modifier.padding(vertical = 16.dp))
            // The first 10 characters of "at" are taken as the day key. groupBy keeps the order in
            // which keys first appear, so days follow the server's row order. Rows with no "at"
            // share one null group, which is passed to dt as null.
            val grouped = changes.groupBy { s(it, "at")?.take(10) }
            for ((day, rows) in grouped) {
                Text(dt(day), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = 6.dp))
                for (c in rows) {
                    // dn keeps the null, unlike d, so a missing pct can be told apart from a real
                    // zero.
                    val pct = dn(c, "pct")
                    Surface(
                        Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                    ) {
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            Column(Modifier.weight(1f)) {
                                Text(listOfNotNull(s(c, "item"), s(c, "size")).joinToString(" · "),
                                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(
                                    s(c, "field").orEmpty(),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                )
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // A null "to" is shown as a dash instead of a number.
                                Text(
                                    "${rs(d(c, "from"))} → " +
                                        (if (dn(c, "to") == null) "—"
                                         else rs(d(c, "to"))),
                                )
                                // pct is a fraction: 0.12 is shown as +12%. Only moves of at least
                                // half a percent either way get UP or DOWN tint, so 0.004 shows
                                // "+0%" in the neutral colour.
                                val pcol = when { pct == null -> Color.Unspecified; pct >= 0.005 -> UP; pct <= -0.005 -> DOWN; else -> Color.Unspecified }
                                // A "+" is added only for zero or positive values, because format
                                // already writes the minus on negatives. For example, -0.003
                                // prints as "-0%".
                                val sign = when { pct == null -> ""; pct >= 0 -> "+"; else -> "" }
                                Surface(shape = RoundedCornerShape(8.dp), color = Color.Unspecified) {
                                    // The "first" flag wins over pct. A JSON null or a missing
                                    // flag counts as false. A null pct without the flag reads
                                    // "new".
                                    Text(
                                        if (c.get("first")?.let { !it.isJsonNull && it.asBoolean } == true) "first"
                                        else if (pct == null) "new" else "$sign${"%.0f".format(pct * 100)}%",
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                        style = MaterialTheme.typography.labelSmall, color = pcol, fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // working is remembered inside this let, so it leaves composition when apply becomes null. It
    // starts false each time the dialog opens. While it is true, both dismiss paths do nothing.
    apply?.let { t ->
        val working = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!working.value) apply = null },
            title = { Text("Set selling price") },
            text = {
                val isFast = s(t, "candidate") == "1"
                val sug = d(t, "selling_price")
                Text(
                    buildString {
                        append("${s(t, "name").orEmpty()}\n\n")
                        append("DP now ${rs(d(t, "old_dp"))} → ${rs(d(t, "new_dp"))}\n")
                        append("Current to-retailer ${if (sug > 0) rs(sug) else "—"} → ${if (sug > 0) rs(d(t, "selling_price")) else "—"}\n")
                        append("Current margin ${"%.1f".format(d(t, "old_margin"))}%  New margin ${"%.1f".format(d(t, "new_margin"))}%\n")
                        if (isFast && sug > 0) append("\nWill be saved to the companies master as MRP $sug (MRP always counts as fast) + the to-retailer price.")
                        else append("\nThis is a suggestion only — nothing is saved. Set the real selling price on the item.")
                    },
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !working.value,
                    onClick = {
                        working.value = true
                        scope.launch {
                            runCatching {
                                // The POST runs on the IO dispatcher so the network call stays off
                                // the main thread used by this scope.
                                withContext(Dispatchers.IO) {
                                    HopJsonApi.post(
                                        token, "/api/v1/hop/dist/price-changes/apply-margin",
                                        JsonObject().apply { addProperty("company_item_id", s(t, "company_item_id")) },
                                    )
                                }
                            }.onFailure { err = it.message }
                            // Whatever the outcome, the dialog closes and reload is bumped. Reload
                            // is the only key that changed, so it alone makes the LaunchedEffect
                            // fetch the list again.
                            working.value = false; apply = null; reload++
                        }
                    },
                ) { Text(if (working.value) "Applying…" else "Apply") }
            },
            dismissButton = { TextButton(onClick = { if (!working.value) apply = null }) { Text("Cancel") } },
        )
    }
}
