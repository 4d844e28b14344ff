package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

private fun noteText(state: MutableState<String>) = state.value

private fun setNoteText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun categoryText(state: MutableState<String>) = state.value

private fun setCategoryText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun projectText(state: MutableState<String>) = state.value

private fun setProjectText(state: MutableState<String>, s: String) {
    state.value = s
}

/** The expense edit form: single line or the split parts, whichever this draft holds. */
@Composable
private fun editDraftContent(
    d: JsonObject,
    onDone: (JsonObject?) -> Unit,
    amount: MutableState<String>,
    payee: MutableState<String>,
    date: MutableState<String>,
    utr: MutableState<String>,
    noteTxt: MutableState<String>,
    data: JsonObject,
    cat: MutableState<String>,
    proj: MutableState<String>,
) {
    // The column scrolls because the fields plus a wrapped note can be taller than the screen.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The Decimal keyboard is only an input hint. The amount stays the raw string as typed.
        OutlinedTextField(
            value = amountText(amount), onValueChange = { setAmountText(amount, it) },
            label = { Text("Amount (₹)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = payeeText(payee), onValueChange = { setPayeeText(payee, it) },
            label = { Text("Payee") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // The label gives the date format, but this field takes any text and checks nothing.
        OutlinedTextField(
            value = dateText(date), onValueChange = { setDateText(date, it) },
            label = { Text("Date (YYYY-MM-DD)") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = utrText(utr), onValueChange = { setUtrText(utr, it) },
            label = { Text("UTR (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // There is no singleLine here, so a long note can wrap over several lines.
        OutlinedTextField(
            value = noteText(noteTxt), onValueChange = { setNoteText(noteTxt, it) },
            label = { Text("Note (optional)") }, modifier = Modifier.fillMaxWidth(),
        )
        Text("Category", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            categoryChips(data, cat)
        }
        // This writes the same cat state that categoryChips gets, so a typed name and a chip
        // choice share one value. The last edit wins.
        OutlinedTextField(
            value = categoryText(cat), onValueChange = { setCategoryText(cat, it) },
            label = { Text("Or type a new category") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // With zero or one part the draft has a single project, so it can be edited here. With
        // more parts this form only shows the count and leaves the assignment as it is.
        if (arr(d, "parts").size <= 1) {
            OutlinedTextField(
                value = projectText(proj), onValueChange = { setProjectText(proj, it) },
                label = { Text("Assign to project (blank = Non-Project pool)") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Text("Split over ${arr(d, "parts").size} projects — use Split to change it",
                style = MaterialTheme.typography.bodySmall)
        }
        // Cancel reports null through onDone, and nothing in this form writes to d.
        TextButton(onClick = { onDone(null) }) { Text("Cancel") }
    }
}
