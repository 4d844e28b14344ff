package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.talterel.nexora20.ui.theme.NxOutlinedField
import java.text.NumberFormat

// A searchable, paged list of the report rows under one section key.
@Composable
private fun ReportListSection(
    k: String, arr: JsonArray, inr: NumberFormat, onOpenDoc: (Long) -> Unit,
    onOpenParty: ((String, String) -> Unit)? = null,
    onOpenItem: ((Long, String) -> Unit)? = null,
    onOpenAccount: ((String) -> Unit)? = null
) {
    // Long lists get a quick search box that matches any cell, and render only 200 rows at a time.
    var q by remember(arr) { mutableStateOf("") }
    var shown by remember(arr) { mutableStateOf(200) }
    val s = q
    // Keyed on the query too, so the filter reruns on every edit; with no terms every element
    // passes.
    val rows = remember(arr, s) {
        // Repeated spaces leave empty pieces, which are dropped; every remaining term must appear,
        // ignoring case.
        val terms = q.trim().lowercase().split(' ').filter { it.isNotBlank() }
        if (terms.isEmpty()) arr.toList()
        else arr.filter { el ->
            val text = if (el.isJsonObject) el.asJsonObject.entrySet()
                .filter { it.value.isJsonPrimitive }.joinToString(" ") { it.value.asString } else runCatching { el.asString }.getOrDefault("")
            val lower = text.lowercase()
            terms.all { lower.contains(it) }
        }
    }
    RepSectionHeader(label(k) + " (" + arr.size() + ")")
    if (arr.size() == 0) { RepNothingHere(); return }
    if (arr.size() > 20) {
        // Each edit returns paging to the first 200 matches.
        NxOutlinedField(q, { q = it; shown = 200 }, "Search in " + label(k).lowercase(), Modifier.fillMaxWidth())
        if (q.isNotBlank()) Text(rows.size.toString() + " of " + arr.size() + " match", color = Color.Gray, fontSize = 13.sp)
    }
    rows.take(shown).forEach { el ->
        if (el.isJsonObject) RowCard(el.asJsonObject, inr, onOpenDoc, onOpenParty, onOpenItem, onOpenAccount)
        else Text("• " + el.asString)
    }
    // Example: 450 matches with 200 shown leaves 250, and one tap leaves 50. Zero or negative
    // hides the paging controls.
    val left = rows.size - shown
    if (left > 0) {
        Text("Showing " + shown + " of " + rows.size, color = Color.Gray, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { shown += 200 }) { Text(left.toString() + " more") }
            TextButton(onClick = { shown = rows.size }) { Text("Show all " + rows.size) }
        }
    }
}
