package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Search field plus a scrollable list of party or item choices; picking one reloads the report.
@Composable
private fun Picker(q: MutableState<String>, which: String, options: List<Pair<String, String>>, key: MutableState<String>,
    party: MutableState<Pair<String, String>?>, picker: MutableState<String?>,
    scope: CoroutineScope, insights: MutableState<Map<String, HopEntity?>?>,
    data: MutableState<List<HopRow>?>, err: MutableState<String?>,
    item: MutableState<Pair<String, String>?>, busy: MutableState<Boolean>,
    token: String, to: MutableState<String>, from: MutableState<String>) {
    // Only the display name (second) is matched, ignoring case, and a blank query lists
    // everything. At most 300 matches are drawn. "Loading…" appears only while options is empty,
    // so a query matching nothing shows an empty list.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { OutlinedTextField(value = q.value, onValueChange = { q.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(text = "Search") }, singleLine = true); Column(modifier = Modifier.height(320.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { if (which == "party") {
        // Reports that need a specific party don't offer "All parties"
        if (key.value !in NEEDS_PARTY) { Text(text = "All parties", modifier = Modifier.fillMaxWidth().clickable({
            // A null party means the report covers all parties.
            party.value = null
            picker.value=null
            load(scope, key, insights, party, data, err, item, busy, token, to, from)
        }).padding(10.dp)) }
    }; options.filter({ q.value.isBlank() || it.second.contains(q.value, ignoreCase=true) }).take(300).forEach({ pair -> Text(text = pair.second, modifier = Modifier.fillMaxWidth().clickable({
        if (which == "party") {
            party.value = pair
            picker.value=null
        } else {
            item.value = pair
            picker.value=null
        }
        // Runs after the selection is stored, so load reads the newly picked party or item.
        load(scope, key, insights, party, data, err, item, busy, token, to, from)
    }).padding(10.dp)) }); if (options.isEmpty()) { Text(text = "Loading…", modifier = Modifier.padding(10.dp), color = Color.Gray) } } }
}

/**
 * Report keys for which "All parties" is not offered.
 */
private val NEEDS_PARTY = setOf("party_statement", "party_item")
