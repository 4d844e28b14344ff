package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Body of the split-payment dialog: one project/amount row per part, the known
// project names and the current error message, if any.
@Composable
private fun SplitDialogBody(
    rows: List<Pair<MutableState<String>, MutableState<String>>>,
    projects: List<String>,
    msgState: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        rows.forEachIndexed { idx, (projectValue, amountValue) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedTextField(
                    value = projectValue.value,
                    onValueChange = { projectValue.value = it },
                    label = { Text("Project ${idx + 1}") },
                    singleLine = true,
                    modifier = Modifier.weight(1.4f),
                )
                OutlinedTextField(
                    value = amountValue.value,
                    onValueChange = { amountValue.value = it },
                    label = { Text("₹") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // At most the first six project names are listed.
        if (projects.isNotEmpty()) {
            Text(
                "Projects: " + projects.take(6).joinToString(", "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Editing a field never clears this message. It changes only on the next Done click.
        msgState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

// Confirms the split only when the parts add up to the payment (within 0.5)
// and every part has a project.
@Composable
private fun SplitDialogActions(
    rows: List<Pair<MutableState<String>, MutableState<String>>>,
    total: Double,
    onDone: (List<Map<String, Any>>) -> Unit,
    msgState: MutableState<String?>,
) {
    // Commas are stripped before parsing, so "1,250" counts as 1250.0. Empty or unparsable amounts
    // count as 0.0 instead of raising an error. onDone runs only when both checks pass.
    TextButton(onClick = {
        val parts = rows.map { (p, a) ->
            mapOf(
                "project" to p.value.trim(),
                "amount" to (a.value.replace(",", "").toDoubleOrNull() ?: 0.0),
            )
        }
        val sum = parts.sumOf { it["amount"] as Double }
        when {
            // The sum check runs before the project check, so a blank project is only reported
            // once the amounts match. For example, parts of 1000.2 and 500 against 1500 differ by
            // 0.2 and pass.
            abs(sum - total) > 0.5 ->
                msgState.value = "The parts add up to ${rs(sum)}, the payment is ${rs(total)}"
            parts.any { (it["project"] as String).isBlank() } ->
                msgState.value = "Write a project for each part"
            else -> onDone(parts)
        }
    }) { Text("Done") }
}
