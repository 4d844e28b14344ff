package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers for the hop work screens.
// This part holds the colours used by the work cards and the composables that
// draw the body of the draft window, its account chips, and its save and close buttons.
// Defined elsewhere in this file:
//   fun JsonObject.ws(k: String): String
//   fun JsonObject.wl(k: String): Long?
//   fun JsonObject.wd(k: String): Double
//   fun JsonObject.wlist(k: String): List<JsonObject>
//   fun wkInr(v: Double): String
//   suspend fun saveDraft(d: JsonObject, money: Boolean, token: String, key: String, path: String, acc: MutableState<Long?>, onDone: () -> Unit, err: MutableState<String?>, busy: MutableState<Boolean>)
private val WK_INK = Color(0xFF0F172A)
private val WK_MUTED = Color(0xFF64748B)
private val WK_RED = Color(0xFFB91C1C)

// Body of the draft window: amount, first lines, notes, the paying account (money drafts) and any error.
@Composable
private fun DraftWindowText(
    d: JsonObject,
    money: Boolean,
    docName: String,
    accounts: MutableState<List<JsonObject>>,
    acc: MutableState<Long?>,
    err: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A zero or negative amount is not shown.
        if (d.wd("amount") > 0.0) {
            Text(wkInr(d.wd("amount")), color = WK_INK, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }
        // Only the first six lines are listed. A line with a blank item_name falls back to its
        // item field.
        for (x in d.wlist("lines").take(6)) {
            Text("${x.ws("item_name").ifBlank { x.ws("item") }} × ${x.ws("qty")} @ ${x.ws("rate")}", fontSize = 13.sp)
        }
        if (d.ws("notes").isNotBlank()) {
            Text(d.ws("notes"), color = WK_MUTED, fontSize = 12.sp)
        }
        if (money) {
            Text("Paid from", color = WK_MUTED, fontSize = 12.sp)
            for (x in accounts.value) {
                // One chip per loaded account. Tapping a chip stores that account's id as the
                // paying account, which the Save button needs for money drafts.
                FilterChip(
                    selected = acc.value == x.wl("id"),
                    onClick = { acc.value = x.wl("id") },
                    label = { Text(x.ws("name").ifBlank { x.ws("account_name") }) },
                )
            }
        }
        Text(
            "It is saved as a normal $docName (books, party, reports) and linked to this record.",
            color = WK_MUTED,
            fontSize = 12.sp,
        )
        // The error text appears last and only while err holds a message.
        err.value?.let { Text(it, color = WK_RED, fontSize = 12.sp) }
    }
}

// Save button: enabled when not busy and, for money drafts, once an account is picked.
@Composable
private fun DraftWindowConfirm(
    money: Boolean,
    scope: CoroutineScope,
    d: JsonObject,
    token: String,
    key: String,
    path: String,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    acc: MutableState<Long?>,
    err: MutableState<String?>,
) {
    // Busy is set and the old error cleared before the save starts, so the button is disabled on
    // the next recomposition and a second tap cannot launch a second save. Money drafts also stay
    // disabled until an account is picked.
    Button(
        onClick = {
            busy.value = true
            err.value = null
            scope.launch { saveDraft(d, money, token, key, path, acc, onDone, err, busy) }
        },
        enabled = !busy.value && (!money || acc.value != null),
    ) { Text("Save") }
}

@Composable
private fun DraftWindowDismiss(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text("Cancel") }
}
