package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.remember
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch

// Confirmation text shown above the form for destructive actions.
private val CONFIRM = mapOf(
    "delete" to "Delete this task? It cannot be brought back.",
    "withdraw" to "Withdraw this request? The approver will not see it any more.",
    "cancel" to "Cancel this? It cannot be undone."
)

/**
 * Renders the form for one action. All input is written into the caller's state holders, and
 * nothing is submitted here.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AskWindow(
    key: String,
    fields: List<JsonObject>,
    special: Boolean,
    a: JsonObject,
    picks: SnapshotStateMap<String, List<Any?>>,
    people: MutableState<List<Any?>>,
    text: MutableState<String>,
    mins: MutableState<Long>,
    person: MutableState<Any?>,
    vals: SnapshotStateMap<String, String>,
) {
    Column(Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys without an entry in CONFIRM show no confirmation text.
        CONFIRM[key]?.let { Text(it, color = WK_INK) }
        // Each field renders by its declared type.
        fields.forEach { f ->
            val fk = ws(f, "key")
            val lbl = ws(f, "label") + if (wb(f, "required")) " *" else ""
            when (ws(f, "type")) {
                "choice" -> {
                    Text(lbl, color = WK_MUTED, fontSize = 12.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        f.getAsJsonArray("options")?.forEach { o ->
                            val v = o.asString
                            // Tapping a selected chip sets the same value again, so a choice can
                            // be changed but never cleared.
                            FilterChip(selected = vals[fk] == v, onClick = { vals[fk] = v },
                                label = { Text(v) })
                        }
                    }
                }
                "bool" -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(lbl, modifier = Modifier.weight(1f))
                    // Stored as the string "true" or "false". A missing key reads as off.
                    Switch(checked = vals[fk] == "true", onCheckedChange = { vals[fk] = it.toString() })
                }
                "date" -> {
                    HopDateField(
                        value = vals[fk].orEmpty(),
                        onChange = { vals[fk] = it },
                        label = lbl,
                        optional = !wb(f, "required")
                    )
                }
                "enquiry", "person", "vendor", "order" -> {
                    // Picks for this field are loaded into picks under the field's key.
                    Text(lbl, color = WK_MUTED, fontSize = 12.sp)
                    val list = picks[fk]
                    // A null list means the picks have not arrived yet. An empty list shows
                    // neither the message nor any chips.
                    if (list == null)
                        Text("Loading…", color = WK_MUTED, fontSize = 12.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        list?.forEach { p ->
                            val nm = p.toString()
                            FilterChip(selected = vals[fk] == nm, onClick = { vals[fk] = nm },
                                label = { Text(nm) })
                        }
                    }
                }
                "num" -> OutlinedTextField(
                    value = vals[fk].orEmpty(),
                    onValueChange = { vals[fk] = it },
                    label = { Text(lbl) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = KeyboardType.Decimal))
                "lines" -> {
                    // Three item/quantity rows, kept in vals as key.item.N and key.qty.N.
                    Text(lbl, color = WK_MUTED, fontSize = 12.sp)
                    (0..2).forEach { i ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top) {
                            OutlinedTextField(
                                value = vals["$fk.item.$i"].orEmpty(),
                                onValueChange = { vals["$fk.item.$i"] = it },
                                label = { Text("Item") }, singleLine = true,
                                modifier = Modifier.weight(2f))
                            OutlinedTextField(
                                value = vals["$fk.qty.$i"].orEmpty(),
                                onValueChange = { vals["$fk.qty.$i"] = it },
                                label = { Text("Qty") }, singleLine = true,
                                modifier = Modifier.weight(1f),
                                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                                    keyboardType = KeyboardType.Decimal))
                        }
                    }
                }
                else -> OutlinedTextField(
                    value = vals[fk].orEmpty(),
                    onValueChange = { vals[fk] = it },
                    label = { Text(lbl) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
            }
        }

        // The snooze choice takes precedence, so a special action keyed "snooze" never shows the
        // person picker.
        if (key == "snooze") {
            Text("Hides the reminder only — the due date does not change.",
                color = WK_MUTED, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Choices are in minutes and the label divides by 60, so 60, 240 and 1440 read as
                // 1 h, 4 h and 24 h. A new value that is not a multiple of 60 would be shown
                // rounded down.
                listOf(60L, 240L, 1440L).forEach { m ->
                    FilterChip(selected = mins.value == m, onClick = { mins.value = m },
                        label = { Text("${m / 60} h") })
                }
            }
        } else if (special) {
            // An empty list is read as still loading, so a load that returns no people keeps this
            // message shown.
            if (people.value.isEmpty())
                Text("Loading people…", color = WK_MUTED)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                people.value.forEach { p ->
                    FilterChip(selected = person.value == p, onClick = { person.value = p },
                        label = { Text(p.toString()) })
                }
            }
        }

        // Shown when the action needs a reason or the key is approve or delegate. If a reason is
        // needed, the label says "Reason" even for those two keys.
        if (wb(a, "needs_reason") || key in setOf("approve", "delegate"))
            OutlinedTextField(value = text.value, onValueChange = { text.value = it },
                label = { Text(if (wb(a, "needs_reason")) "Reason" else "Note") },
                modifier = Modifier.fillMaxWidth())
    }
}

internal fun setFieldValue(vals: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>, fk: String, it: String) { vals[fk] = it }

/**
 * Flags are stored as "true" or "false".
 */
internal fun setFieldFlag(vals: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>, fk: String, it: Boolean) { vals[fk] = it.toString() }

@Composable
internal fun FlowRowScope.optionChips(f: JsonObject, vals: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>, fk: String) {
    // A missing or non-array "options" shows no chips.
    val opts = f.get("options")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
    for (o in opts) {
        val selected = vals[fk] == o
        // A click stores o, replacing any earlier pick, so only one chip is selected.
        // "in_progress" shows as "In progress".
        FilterChip(selected = selected, onClick = remember(fk, o) { { vals[fk] = o } }, label = { Text(o.replace('_', ' ').replaceFirstChar { it.uppercase() }) })
    }
}

@Composable
internal fun FlowRowScope.pairChips(list: List<Pair<Long, String>>?, vals: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>, fk: String) {
    for ((id, disp) in list ?: emptyList()) {
        // Ids are kept in the string map in decimal form, so they are compared as strings.
        val selected = vals[fk] == id.toString()
        FilterChip(selected = selected, onClick = remember(fk, id) { { vals[fk] = id.toString() } }, label = { Text(disp) })
    }
}

/**
 * Each row gets its own key, e.g. fk "parts" and i 2 give "parts.item.2". setQtyField uses the
 * same index, so item and quantity stay paired.
 */
internal fun setItemField(vals: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>, fk: String, i: Int, it: String) { vals["$fk.item.$i"] = it }

internal fun setQtyField(vals: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>, fk: String, i: Int, it: String) { vals["$fk.qty.$i"] = it }

@Composable
internal fun labelText(label: String) { Text(label) }

// ===== AskWindow =====

@Composable
internal fun FlowRowScope.minuteChips(mins: MutableState<Int>) {
    // -1 pairs with "Tomorrow 10:00" and is not a minute count, so code reading mins must handle
    // it apart from the others. 4320 is 3 × 24 × 60, three days.
    listOf(30 to "30 min", 120 to "2 hours", -1 to "Tomorrow 10:00", 4320 to "3 days").forEach { (m, label) ->
        FilterChip(selected = mins.value == m, onClick = remember(m) { { mins.value = m } }, label = { Text(label) })
    }
}

@Composable
internal fun FlowRowScope.personChips(people: MutableState<List<JsonObject>>, person: MutableState<Long?>) {
    people.value.forEach { p ->
        FilterChip(selected = person.value == p.wl("user_id"), onClick = remember(p) { { person.value = p.wl("user_id") } }, label = { Text(p.ws("name")) })
    }
}

internal fun askTextChanged(text: MutableState<String>, it: String) { text.value = it }

@Composable
internal fun reasonLabel(a: JsonObject) { Text(if (a.wb("needs_reason")) "Reason (required)" else "Note (optional)") }

@Composable
private fun DraftWindow(
    token: String,
    key: String,
    d: JsonObject,
    path: String,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var accounts by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var acc by remember { mutableStateOf<Long?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // A missing txn_type counts as 0, so the title reads "document" and no account is needed.
    val type = d.wl("txn_type")?.toInt() ?: 0
    val needsAccount = type == 3 || type == 4                 // payment voucher needs bank/cash
    val docName = when (type) {
        1 -> "Sale invoice"; 2 -> "Purchase bill"; 3 -> "Payment-In"
        4 -> "Payment-Out"; 66 -> "Purchase order"; else -> "document"
    }

    if (needsAccount) {
        // Keyed on Unit, so accounts load once per dialog; a failed load leaves the list empty and
        // shows its message instead of choices.
        LaunchedEffect(Unit) {
            runCatching {
                HopJsonApi.get(token, "/api/v1/hop/bank-accounts").asJsonObject.wlist("accounts")
            }.onSuccess { accounts = it }.onFailure { err = it.message }
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                busy = true; err = null
                scope.launch {
                    runCatching {
                        if (needsAccount) {
                            // acc stays null until a radio button is picked and is passed through
                            // as null.
                            HopWorkApi.draftPaymentFromSuggestion(token, d, key, acc)
                        } else {
                            HopWorkApi.draftCreate(token, path, key)
                        }
                    }.onSuccess { onDone() }.onFailure { err = it.message }
                    // Runs after success and failure alike, because runCatching keeps either
                    // outcome from skipping it, so Save is enabled again.
                    busy = false
                }
            }) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Cancel") }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Save as $docName", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                HopNoteMiniButton()
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = null) }
            }
        },
        text = {
            Column {
                if (needsAccount) {
                    accounts.forEach { a ->
                        val id = a.wl("id")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = acc == id, onClick = { acc = id })
                            // A missing or JSON-null name gives an empty label.
                            Text(a.get("name")?.takeIf { !it.isJsonNull }?.asString ?: "")
                        }
                    }
                }
                // On failure the dialog stays open and shows the message here.
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
