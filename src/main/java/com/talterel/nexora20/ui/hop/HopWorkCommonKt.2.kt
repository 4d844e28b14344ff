package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject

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
