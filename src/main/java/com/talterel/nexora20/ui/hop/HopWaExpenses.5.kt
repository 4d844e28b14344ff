package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

// HOP-style expense screen: reads bills from WhatsApp groups, you tap to confirm,
// NEXORA learns which chat = which firm for WhatsApp only.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HopWaExpensesScreen(token: () -> String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var rv by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var askSource by remember { mutableStateOf<WaPending?>(null) }
    var other by remember { mutableStateOf<Pair<JsonObject, JsonObject>?>(null) } // draft is set aside until this is applied
    var split by remember { mutableStateOf<JsonObject?>(null) }
    var paidFrom by remember { mutableStateOf<Int?>(null) } // account the captured bill left from

    // Posts one answer for a draft and shows the refreshed list.
    fun send(id: Int, body: Map<String, Any>) {
        // Each answer runs in its own coroutine. The server reply replaces the whole screen model,
        // so drafts, matches and accounts all refresh from one response.
        scope.launch {
            // The old error is cleared before the call, so a message from an earlier failed answer
            // does not linger after a later one succeeds.
            err = ""
            try {
                rv = Http.waExpenseReview(token(), id, body)
            } catch (e: Exception) {
                // Exceptions without a message still show "Failed" rather than an empty string,
                // which would hide the error line.
                err = e.message ?: "Failed"
            }
        }
    }

    // Keyed on the pending value itself, so this reruns only when a different pending chat
    // arrives, and copies it into askSource to open the confirm dialog.
    LaunchedEffect(WaExpenses.pending.value) {
        WaExpenses.pending.value?.let { askSource = it }
    }

    Column(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(6.dp)) {
            // Remembered inside this column, so the expanded or collapsed state survives
            // recomposition while the screen stays open.
            var showMatched by remember { mutableStateOf(false) }
            // This list is also empty before the first load (rv is null), so the empty-state text
            // shows until data arrives.
            val drafts = rv?.getAsJsonArray("drafts")?.map { it.asJsonObject }.orEmpty()
            if (drafts.isEmpty()) {
                Text("No bills sitting in the firm groups for this date yet. Sync will pick them up.",
                    fontSize = 12.sp, color = BookTheme.Muted, modifier = Modifier.padding(6.dp))
            }
            for (d in drafts) {
                // A draft with no question object gets no card at all.
                val q = d.getAsJsonObject("question") ?: continue
                val id = d.num("id").toInt()
                val options = q.getAsJsonArray("options")?.map { it.asString }.orEmpty()
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(8.dp)) {
                        Text(q.str("text"), fontSize = 12.sp)
                        // Any kind other than the four named ones, including a missing kind, gets
                        // the leave-out or money-went-out choice.
                        when (q.str("kind")) {
                            "party" -> {
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    for (o in options) AssistChip(onClick = { send(id, mapOf("party" to o)) },
                                        label = { Text(o) })
                                }
                                TextButton(onClick = { other = q to d }) { Text("Other…") }
                            }
                            "project" -> {
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    for (o in options) AssistChip(onClick = { send(id, mapOf("project" to o)) },
                                        label = { Text(o) })
                                }
                                TextButton(onClick = { other = q to d }) { Text("Other…") }
                            }
                            "split" -> {
                                TextButton(onClick = { split = d }) { Text("Split…") }
                                TextButton(onClick = { other = q to d }) { Text("Other…") }
                            }
                            "expense" -> {
                                TextButton(onClick = { send(id, mapOf("leave_out" to true)) }) { Text("Leave out") }
                                TextButton(onClick = { send(id, mapOf("is_expense" to true)) }) { Text("It is an expense") }
                            }
                            else -> {
                                TextButton(onClick = { send(id, mapOf("leave_out" to true)) }) { Text("Leave out") }
                                TextButton(onClick = { send(id, mapOf("direction" to "out")) }) { Text("Money went out") }
                            }
                        }
                    }
                }
            }

            val matched = rv?.getAsJsonArray("matched")?.map { it.asJsonObject }.orEmpty()
            if (matched.isNotEmpty()) {
                TextButton(onClick = { showMatched = !showMatched }) {
                    Text((if (showMatched) "▾ " else "▸ ") + "Already in the books (${matched.size}) — check them")
                }
                if (showMatched) Column {
                    for (m in matched) Row {
                        Text(m.str("text"), Modifier.weight(1f), fontSize = 12.sp)
                        // Matched entries carry their draft under "draft_id", not "id".
                        TextButton(onClick = { send(m.num("draft_id").toInt(), mapOf("not_in_books" to true)) }) {
                            Text("Not in books")
                        }
                    }
                }
            }

            val accts = rv?.getAsJsonArray("accounts")?.map { it.asJsonObject }.orEmpty()
            if (accts.isNotEmpty()) {
                Text("Paid from account:", fontSize = 11.sp, color = BookTheme.Muted)
                // Until an account is tapped, paidFrom stays null and the first account only looks
                // selected. Nothing is stored for it.
                val chosen = paidFrom ?: accts.first().num("id").toInt()
                FlowRow(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (a in accts) {
                        FilterChip(selected = chosen == a.num("id").toInt(),
                            onClick = { paidFrom = a.num("id").toInt() },
                            label = { Text(a.str("name")) })
                    }
                }
            }

            if (note.isNotEmpty()) Text(note, color = BookTheme.Gold, fontSize = 11.sp)
            if (err.isNotEmpty()) {
                Text(err, color = BookTheme.Bad, fontSize = 11.sp,
                    modifier = Modifier.padding(6.dp))
            }
        }
        // After a sync, the note is shown first and then the whole list is reloaded from the
        // server.
        WaExpensesSyncBar(token) { msg ->
            note = msg
            scope.launch { rv = Http.waExpenses(token()) }
        }
    }

    // Confirm that this chat's bills belong to the firm that is open now.
    askSource?.let { p ->
        AlertDialog(
            onDismissRequest = { askSource = null; WaExpenses.pending.value = null },
            confirmButton = {
                TextButton(onClick = {
                    askSource = null
                    scope.launch {
                        try {
                            // learnSource returns the text shown as the note.
                            note = WaExpenses.learnSource(ctx, token(), p)
                        } catch (e: Exception) {
                            err = e.message ?: "Failed"
                        }
                    }
                }) { Text("Save & remember") }
            },
            dismissButton = {
                TextButton(onClick = { askSource = null; WaExpenses.pending.value = null }) { Text("Not now") }
            },
            text = {
                Text("“${p.chat}” → Expenses of the firm you are in now. NEXORA remembers this for the next time.")
            })
    }

    // Review the split before it posts.
    split?.let { d ->
        ExpenseSplitReview(d,
            { body -> split = null; send(d.num("id").toInt(), body) },
            { split = null })
    }

    // The pair holds the question first and the draft second. The draft id for the answer comes
    // from the draft.
    other?.let { (q, d) ->
        OtherExpenseModal(q,
            { body -> other = null; send(d.num("id").toInt(), body) },
            { other = null })
    }
}
