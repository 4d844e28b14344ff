package com.talterel.nexora20.ui.hop

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

@Composable
fun HopWaExpensesScreen(handlePending: Boolean = false) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var rv by remember { mutableStateOf<JsonObject?>(null) }
    var busy by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var askSource by remember { mutableStateOf<WaPending?>(null) }
    var other by remember { mutableStateOf<Pair<JsonObject, JsonObject>?>(null) }
    var edit by remember { mutableStateOf<JsonObject?>(null) }
    var split by remember { mutableStateOf<JsonObject?>(null) }
    var paidFrom by remember { mutableStateOf<Int?>(null) }
    // Remembered per context, but the token is re-read from UserSession on every request rather
    // than captured once.
    val token: () -> String? = remember(ctx) { { UserSession.getToken(ctx) } }
    // Clears earlier messages and opens the source dialog for this batch. This runs both for a
    // pending forward and for picked files.
    suspend fun begin(p: WaPending) { err = null; note = null; busy = null; askSource = p }
    // Cancelling the picker returns an empty list, which is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> if (uris.isNotEmpty()) scope.launch { begin(WaPending(uris)) } }
    // With a pending WhatsApp forward, begin with it; otherwise load the plain review.
    LaunchedEffect(WaExpenses.pending.value) { val p = if (handlePending) WaExpenses.pending.value else null; if (p != null) { begin(p); return@LaunchedEffect }; runCatching { HopJsonApi.get(token(), "/api/v1/hop/wa/review").asJsonObject }.onSuccess { rv = it }.onFailure { err = it.message } }
    val r = rv
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // The 96dp bottom padding keeps the last rows clear of the save bar overlaid at the bottom of
    // the Box.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp).padding(bottom = 96.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        WaReadingCard(r, { rv = it }) { }
        busy?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Shown only once a review has loaded with nothing in it. It stays hidden while rv is
        // null, whether loading or after a failed load.
        if (r != null && num(r, "count") == 0.0 && arr(r, "questions").isEmpty()) HowTo()

        // launch can throw, for example when no app handles the request. The message is shown
        // instead of crashing. The button is disabled while busy is set.
        Button(onClick = { try { picker.launch(arrayOf("*/*")) } catch (e: Exception) { err = e.message } }, modifier = Modifier.fillMaxWidth(), enabled = busy == null, contentPadding = PaddingValues(12.dp, 6.dp)) { Text("Choose files") }
        WaLedgerSection()

        // Drafts are keyed by integer id. If ids repeat, the last draft wins.
        val byId = (if (r != null) arr(r, "drafts") else emptyList()).associateBy { num(it, "id").toInt() }
        (r?.let { arr(it, "questions") } ?: emptyList()).filter { str(it, "kind") == "duplicate" || str(it, "kind") == "split" }.forEach { q ->
            val d = byId[num(q, "draft_id").toInt()] ?: return@forEach
            Surface(modifier = Modifier.widthIn(max = 520.dp), shape = RoundedCornerShape(14.dp, 14.dp, 14.dp, 4.dp), color = MaterialTheme.colorScheme.surfaceVariant) { Text(if (str(q, "kind") == "split") "You may have split this one bill — walk through the parts?" else "This may be a duplicate.", Modifier.padding(10.dp)) }
            if (str(q, "kind") == "duplicate") CompareCard(q.getAsJsonObject("this"), arr(q, "compare"))
            val choices = arr(q, "choices")
            // Only the "split" and "other" values open a dialog. "other" pairs the question's
            // "this" object with its draft.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { for (c in choices) { val v = str(c, "value"); TextButton(onClick = { when (v) { "split" -> split = d; "other" -> other = q.getAsJsonObject("this") to d } }) { Text(str(c, "label") ?: "") } } }
        }

        var showMatched by remember { mutableStateOf(false) }
        val matched = r?.let { arr(it, "matched") } ?: emptyList()
        if (matched.isNotEmpty()) {
            TextButton(onClick = { showMatched = !showMatched }) { Text((if (showMatched) "Hide" else "Review") + " ${matched.size} matches") }
            if (showMatched) matched.forEach { m -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text("${rs(num(m, "amount"))} · ${str(m, "payee")}"); Text("${str(m, "date")} · ${str(m, "note")} · in books as ${str(m, "book")}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)) }; TextButton(onClick = { scope.launch { runCatching { HopJsonApi.get(token(), "/api/v1/hop/wa/review").asJsonObject }.onSuccess { rv = it }.onFailure { err = it.message } } }) { Text("Recheck") } } }
        }

        if (r != null && num(r, "count") > 0.0) {
            // The user's chip choice overrides the server's paid_from default.
            val accounts = arr(r, "accounts"); val def = paidFrom ?: num(r, "paid_from").toInt()
            // Rewritten on every recomposition so the shared ledger state always holds the account
            // shown as selected.
            WaLedgerState.accountId.intValue = def
            Text("Paid from", fontWeight = FontWeight.Medium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { accounts.forEach { a -> FilterChip(selected = def == num(a, "id").toInt(), onClick = { paidFrom = num(a, "id").toInt() }, label = { Text(str(a, "name") ?: "") }) } }
        }

        ReminderRow()

        Spacer(Modifier.height(24.dp))
    } // /Column
        // After a save, the message goes to note and the review reloads. A failed reload keeps the
        // current review.
        WaLedgerSaveBar(Modifier.align(Alignment.BottomCenter)) { msg -> note = msg; scope.launch { runCatching { HopJsonApi.get(token(), "/api/v1/hop/wa/review").asJsonObject }.onSuccess { rv = it } } }
    } // /Box

    // Dismissing, Continue and Cancel all just clear askSource.
    if (askSource != null) AlertDialog(onDismissRequest = { askSource = null }, title = { Text("Source") }, text = { Text("Where are these expenses from?") }, confirmButton = { Button(onClick = { askSource = null }) { Text("Continue") } }, dismissButton = { TextButton(onClick = { askSource = null }) { Text("Cancel") } })

    // Completing a sheet closes it and reloads the review. Dismissing only closes it.
    other?.let { (q, d) -> OtherSheet(q, d, rv, { _ -> other = null; scope.launch { runCatching { HopJsonApi.get(token(), "/api/v1/hop/wa/review").asJsonObject }.onSuccess { rv = it }.onFailure { err = it.message } } }) { other = null } }
    edit?.let { d -> EditDraft(d, rv, { _ -> edit = null; scope.launch { runCatching { HopJsonApi.get(token(), "/api/v1/hop/wa/review").asJsonObject }.onSuccess { rv = it }.onFailure { err = it.message } } }) { edit = null } }
    split?.let { d -> SplitDialog(d, rv, { _ -> split = null; scope.launch { runCatching { HopJsonApi.get(token(), "/api/v1/hop/wa/review").asJsonObject }.onSuccess { rv = it }.onFailure { err = it.message } } }) { split = null } }
}
