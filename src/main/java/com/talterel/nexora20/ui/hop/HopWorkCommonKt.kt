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

private val WK_INK = Color(0xFF0F172A)
private val WK_MUTED = Color(0xFF64748B)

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
                        onValueChange = { vals[fk] = it },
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
