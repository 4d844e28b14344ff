package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

// Pieces of the other-payment sheet: the amount line, the form with its category,
// project, description and remember fields, and the category chip row.

private fun writeRemember(remember: MutableState<Boolean>, value: Boolean) {
    remember.value = value
}

@Composable
internal fun otherSheetTitle(d: JsonObject) {
    Text(
        "${rs(d.num("amount"))} · ${d.str("payee").takeIf { it.isNotBlank() } ?: "Payment"}",
    )
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun otherSheetForm(
    d: JsonObject,
    data: JsonObject?,
    cat: MutableState<String>,
    proj: MutableState<String>,
    said: MutableState<String>,
    remember: MutableState<Boolean>,
) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("What was it for?", fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                categoryChips(data, cat)
            }
            // Typing writes to the same state the chips set, so a typed value and a chip pick
            // replace each other.
            OutlinedTextField(readCat(cat), { onCatChange(cat, it) }, label = { Text("Category") }, singleLine = true, modifier = Modifier.fillMaxWidth())

            Text("Which project?", fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                projectChips(data, proj)
            }
            OutlinedTextField(readProj(proj), { onProjChange(proj, it) }, label = { Text("Project") }, singleLine = true, modifier = Modifier.fillMaxWidth())

            OutlinedTextField(readSaid(said), { onSaidChange(said, it) }, label = { Text("Note") }, modifier = Modifier.fillMaxWidth())
            // The switch only appears when a payee is known, because the remembered choice is tied
            // to that payee's name.
            if (!d.str("payee").isNullOrBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Remember for ${d.str("payee")}", modifier = Modifier.weight(1f))
                    Switch(readRemember(remember), { onRememberChange(remember, it) })
                }
            }
        }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.categoryChips(data: JsonObject?, cat: MutableState<String>) {
    (if (data != null) data.strs("categories") else null).orEmpty().forEach { c ->
        FilterChip(
            selected = readCat(cat) == c,
            onClick = { pickCat(c, cat) },
            label = { categoryChipLabel(c) },
        )
    }
}
