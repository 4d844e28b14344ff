package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonArray
import com.google.gson.JsonObject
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.ui.res.stringResource
import com.google.gson.Gson
import com.talterel.nexora20.R
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Switch
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import kotlin.math.abs

private fun JsonObject.num(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
/**
 * Non-object elements are dropped; a missing or non-array value yields an empty list.
 */
private fun JsonObject.arr(k: String) = (get(k) as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
internal fun JsonObject.strs(k: String) = (get(k) as? JsonArray)?.mapNotNull { runCatching { it.asString }.getOrNull() } ?: emptyList()
/**
 * E.g. 1234.5 gives "₹1,235" under a comma-grouping default locale.
 */
internal fun rs(v: Double): String = "₹" + String.format("%,.0f", v)

private val Green = HopMock.Green
private val Gold = BookTheme.Gold

/** Re-arms the reminder at its saved hour when it is on, and shows the expenses dialog while it is open. */
@Composable
fun WaExpensesHost() {
    val ctx = LocalContext.current
    // Keyed on Unit, so it runs once on entering composition, not per recomposition.
    LaunchedEffect(Unit) { if (WaReminder.isOn(ctx)) WaReminder.set(ctx, true, WaReminder.hour(ctx)) }
    if (WaExpenses.open.value) {
        Dialog(
            onDismissRequest = { WaExpenses.open.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            WaExpensesContent()
        }
    }
}

@Composable
fun HopWaExpensesScreen(handlePending: Boolean = false) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val rvState = remember { mutableStateOf<JsonObject?>(null) }
    var rv by rvState
    var busy by remember { mutableStateOf<String?>(null) }
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    var note by remember { mutableStateOf<String?>(null) }
    // What a draft's chips and edit say back: a choice left for later, a failed answer.
    val chipNote = remember { mutableStateOf("") }
    val sendErr = remember { mutableStateOf("") }
    var askSource by remember { mutableStateOf<WaPending?>(null) }
    var other by remember { mutableStateOf<Pair<JsonObject, JsonObject>?>(null) }
    val editState = remember { mutableStateOf<JsonObject?>(null) }
    var edit by editState
    var split by remember { mutableStateOf<JsonObject?>(null) }
    var paidFrom by remember { mutableStateOf<Int?>(null) }
    // Remembered per context, but the token is re-read from the token store on every request
    // rather than captured once.
    val token: () -> String = remember(ctx) { { tokenFrom(ctx) } }
    // Clears earlier messages and opens the source dialog for this batch. This runs both for a
    // pending forward and for picked files.
    suspend fun begin(p: WaPending) { err = null; note = null; busy = null; askSource = p }
    // Cancelling the picker returns an empty list, which is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> if (uris.isNotEmpty()) scope.launch { pickWaPending(ctx, uris)?.let { begin(it) } } }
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
        chipNote.value.takeIf { it.isNotEmpty() }?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
        sendErr.value.takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }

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
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { for (c in choices) { val v = str(c, "value"); TextButton(onClick = { when (v) { "split" -> split = d; "other" -> other = q.getAsJsonObject("this") to d } }) { Text(str(c, "label") ?: "") } }; TextButton(onClick = { edit = d }) { Text("Edit details") } }
        }
        // The other questions (what it was for, which project, …) are answered with one tap on a chip; the Other and
        // split chips open their sheet for the draft.
        (r?.let { arr(it, "questions") } ?: emptyList()).filter { str(it, "kind") != "duplicate" && str(it, "kind") != "split" }.forEach { q ->
            val d = byId[num(q, "draft_id").toInt()] ?: return@forEach
            key(num(d, "id").toInt(), str(q, "kind")) {
                val otherKind = remember { mutableStateOf("") }
                val splitOn = remember { mutableStateOf(false) }
                LaunchedEffect(otherKind.value, splitOn.value) {
                    if (otherKind.value.isNotEmpty()) { other = q to d; otherKind.value = "" }
                    if (splitOn.value) { split = d; splitOn.value = false }
                }
                ExpenseTextLine(q)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { expenseChips(arr(q, "choices"), q, d, num(d, "id").toInt(), scope, token, rvState, otherKind, splitOn, errState, chipNote) }
            }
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

    // Continue remembers the chat as this firm's expenses source and starts its import; dismissing and Cancel just clear askSource.
    askSource?.let { p -> AlertDialog(onDismissRequest = { askSource = null }, title = { Text("Source") }, text = { Text("Where are these expenses from?") }, confirmButton = { Button(onClick = { askSource = null; scope.launch { runCatching { note = WaExpenses.learnSource(ctx, token(), p) }.onFailure { err = it.message } } }) { Text("Continue") } }, dismissButton = { TextButton(onClick = { askSource = null }) { Text("Cancel") } }) }

    // Completing the other or split sheet closes it and sends its answer for the draft (the reply is the refreshed
    // review). Dismissing only closes it.
    other?.let { (q, d) -> OtherSheet(q, d, rv, { body -> other = null; scope.launch { runCatching { Http.waExpenseReview(token(), num(d, "id").toInt(), body) }.onSuccess { rv = it }.onFailure { err = it.message } } }) { other = null } }
    // The edit sheet saves the draft's fields, or leaves the line out; either answer's reply is the refreshed review.
    edit?.let { d ->
        val amount = remember(d) { mutableStateOf("%.2f".format(num(d, "amount"))) }
        val payee = remember(d) { mutableStateOf(str(d, "payee")) }
        val date = remember(d) { mutableStateOf(str(d, "pay_date")) }
        val utr = remember(d) { mutableStateOf(str(d, "utr")) }
        val noteTxt = remember(d) { mutableStateOf(str(d, "note")) }
        val cat = remember(d) { mutableStateOf(str(d, "category")) }
        val proj = remember(d) { mutableStateOf(arr(d, "parts").singleOrNull()?.let { str(it, "project") } ?: "") }
        val submit: (Map<String, Any>) -> Unit = { body -> hopWaExpensesEditSubmit(d, editState, scope, sendErr, token, rvState, body) }
        AlertDialog(onDismissRequest = { hopWaExpensesEditDismiss(editState) }, title = { otherSheetTitle(d) },
            text = { editDraftContent(d, { hopWaExpensesEditDismiss(editState) }, amount, payee, date, utr, noteTxt, rv ?: JsonObject(), cat, proj) },
            confirmButton = { draftSaveButton(submit, d, amount, payee, utr, noteTxt, date, cat, proj) },
            dismissButton = { TextButton(onClick = { leaveOutDone(submit) }) { Text("Leave out") } })
    }
    split?.let { d -> SplitDialog(d, rv, { parts -> split = null; scope.launch { runCatching { Http.waExpenseReview(token(), num(d, "id").toInt(), mapOf("parts" to parts)) }.onSuccess { rv = it }.onFailure { err = it.message } } }) { split = null } }
}

internal fun tokenFrom(ctx: Context): String = NexoraAppGraph.tokenManager(ctx).peekAccessToken().orEmpty()

private fun sendDraft(scope: CoroutineScope, err: MutableState<String?>, token: () -> String,
                      rv: MutableState<JsonObject?>, id: Int, body: Map<String, Any?>) {
    scope.launch {
        // Any earlier error is cleared before the post, so a message from a previous draft does
        // not stay on screen after a success.
        writeErr(err, null)
        // The token is read at send time inside the coroutine, not when the draft was built.
        runCatching { HopJsonApi.post(token(), "/api/v1/hop/wa/drafts/$id", body).asJsonObject }
            .onSuccess { writeRv(rv, it) }
            .onFailure { writeErr(err, it.message) }
    }
}

// Start the real import as a background upload.
internal fun runImport(ctx: Context, err: MutableState<String?>, note: MutableState<String?>, p: WaPending) {
    writeErr(err, null)
    // The upload receives p directly, so clearing the shared pending value next does not take the
    // chat away from it.
    WaUpload.start(ctx, p)
    WaExpenses.pending.value = null
    writeNote(note, "Uploading in the background — you can close this or do other work")
}

// Known chats import straight away; a chat without a stored source first asks
// for the names to track.
internal suspend fun beginSource(busy: MutableState<String?>, token: () -> String,
                                askSource: MutableState<WaPending?>, ctx: Context,
                                err: MutableState<String?>, note: MutableState<String?>, p: WaPending) {
    writeBusy(busy, "Opening ${p.chat}…")
    // A failed request is swallowed here rather than shown as an error. The chat is then treated
    // as unknown and the names prompt opens.
    val known = runCatching {
        // The chat name is form-encoded, so spaces become "+" and characters such as "&" cannot
        // split the query.
        HopJsonApi.get(token(), "/api/v1/hop/wa/source?chat=${URLEncoder.encode(p.chat, "UTF-8")}")
    }.getOrNull()                       // null json / empty object ⇒ unknown chat
    // The busy label is cleared before branching, so it goes away on both paths and also when the
    // request fails.
    writeBusy(busy, null)
    // Any reply other than null, JSON null or an empty object counts as a known chat. That
    // includes arrays and primitives, so such a chat imports without asking for names.
    val identified = known != null && !known.isJsonNull &&
        !(known.isJsonObject && known.asJsonObject.size() == 0)
    if (identified) runImport(ctx, err, note, p) else writeAskSource(askSource, p)
}

// File picker result: the picked files are handled in a coroutine.
private fun onPicked(scope: CoroutineScope, err: MutableState<String?>, note: MutableState<String?>,
                     busy: MutableState<String?>, ctx: Context, token: () -> String,
                     askSource: MutableState<WaPending?>, uris: List<Uri>) {
    // An empty result means nothing was picked, and no coroutine is started.
    if (uris.isEmpty()) return
    scope.launch { runHopWaPicker(uris, err, note, busy, ctx, token, askSource) }
}

private fun onReviewed(rv: MutableState<JsonObject?>, updated: JsonObject) {
    writeRv(rv, updated)
}

internal fun closeSheet() {
    WaExpenses.open.value = false
}

private fun launchPicker(picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
                         err: MutableState<String?>) {
    runCatching {
        picker.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream",
            "text/plain", "image/*"))
    }.onFailure { writeErr(err, "No file picker on this phone") }
}

// Accessors for the screen's state holders.
private fun readRv(state: MutableState<JsonObject?>): JsonObject? {
    return (state.value)
}

private fun writeRv(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = (value)
}

private fun readBusy(state: MutableState<String?>): String? {
    return (state.value)
}

private fun writeBusy(state: MutableState<String?>, value: String?) {
    state.value = (value)
}

private fun readErr(state: MutableState<String?>): String? {
    return (state.value)
}

private fun writeErr(state: MutableState<String?>, value: String?) {
    state.value = (value)
}

private fun readNote(state: MutableState<String?>): String? {
    return (state.value)
}

private fun writeNote(state: MutableState<String?>, value: String?) {
    state.value = (value)
}

private fun readAskSource(state: MutableState<WaPending?>): WaPending? {
    return (state.value)
}

private fun writeAskSource(state: MutableState<WaPending?>, value: WaPending?) {
    state.value = (value)
}

private fun readOther(state: MutableState<Pair<JsonObject, JsonObject>?>): Pair<JsonObject, JsonObject>? {
    return (state.value)
}

private fun writeOther(state: MutableState<Pair<JsonObject, JsonObject>?>, value: Pair<JsonObject, JsonObject>?) {
    state.value = (value)
}

private fun readEdit(state: MutableState<JsonObject?>): JsonObject? {
    return (state.value)
}

private fun writeEdit(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = (value)
}

private fun readSplit(state: MutableState<JsonObject?>): JsonObject? {
    return (state.value)
}

private fun writeSplit(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = (value)
}

private fun readPaidFrom(state: MutableState<Int?>): Int? {
    return (state.value)
}

private fun writePaidFrom(state: MutableState<Int?>, value: Int?) {
    state.value = (value)
}

@Composable
private fun ExpenseTextLine(q: JsonObject) { Text(str(q, "text"), modifier = Modifier.padding(10.dp)) }

@Composable
private fun FlowRowScope.expenseChips(
    choices: List<JsonObject>,
    q: JsonObject, d: JsonObject, id: Int, scope: kotlinx.coroutines.CoroutineScope,
    token: () -> String, rv: MutableState<JsonObject?>, other: MutableState<String>,
    split: MutableState<Boolean>, err: MutableState<String?>, note: MutableState<String>,
) {
    if (choices.isNotEmpty()) {
        choices.forEach { c ->
            val body = c.getAsJsonObject("body")
            // Every chip is drawn with selected = false, so chips act as one-tap actions and none
            // stays highlighted.
            FilterChip(selected = false, onClick = { saveChoice(body, id, note, scope, err, token, rv) },
                label = { choiceLabel(c) })
        }
        // When choices are present they replace the kind-based chips entirely, and the kind of q
        // is never read.
        return
    }
    // A kind not listed here draws no chips.
    when (str(q, "kind")) {
        "what" -> {
            strs(q, "options").forEach { o ->
                FilterChip(selected = false, onClick = { categoryOption(id, o, scope, err, token, rv) },
                    label = { optionLabel(o) })
            }
            // Unlike the listed options, the Other chip sends nothing. It passes q, d and other to
            // whatOther.
            FilterChip(selected = false, onClick = { whatOther(q, d, other) }, label = { Text(stringResource(R.string.other)) })
        }
        "project" -> {
            strs(q, "options").forEach { o ->
                FilterChip(selected = false, onClick = { projectOption(id, o, scope, err, token, rv) },
                    label = { optionLabel(o) })
            }
            FilterChip(selected = false, onClick = { projectOther(q, d, other) }, label = { Text(stringResource(R.string.other)) })
        }
        "money_in" -> {
            FilterChip(selected = false, onClick = { moneyInFirst(id, scope, err, token, rv) },
                label = { Text(stringResource(R.string.orders_payments)) })
            FilterChip(selected = false, onClick = { moneyInSecond(id, scope, err, token, rv) },
                label = { Text(stringResource(R.string.goods_material_sold)) })
        }
        "party_payment" -> {
            FilterChip(selected = false, onClick = { partyPaymentFirst(id, scope, err, token, rv) },
                label = { Text(stringResource(R.string.sent_to_me)) })
            FilterChip(selected = false, onClick = { partyPaymentSecond(id, scope, err, token, rv) },
                label = { Text(stringResource(R.string.party_sent)) })
        }
        "split" -> {
            // Only this chip touches split. The second one goes through splitOther, like the Other
            // chips.
            FilterChip(selected = false, onClick = { splitToggle(d, split) }, label = { Text(stringResource(R.string.i_will_split)) })
            FilterChip(selected = false, onClick = { splitOther(q, d, other) }, label = { Text(stringResource(R.string.ill_add_names)) })
        }
    }
}

// A choice without a body is deferred: nothing is sent, only a note is shown.
private fun saveChoice(
    body: JsonObject?, id: Int, note: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope, err: MutableState<String?>,
    token: () -> String, rv: MutableState<JsonObject?>,
) {
    if (body == null || body.size() == 0) { setNoteText(note, "Left for later — it is not saved until you decide"); return }
    // The raw Map type leaves the keys untyped, so they are turned into strings. Gson also reads
    // untyped JSON numbers in body as Double, so 5 arrives as 5.0.
    val m = Gson().fromJson(body, Map::class.java).mapKeys { it.key.toString() }
    sendDraft(scope, err, token, rv, id, m)
}

@Composable private fun choiceLabel(c: JsonObject) { Text(str(c, "label")) }

/**
 * The request carries only the category key, with the tapped option as its value.
 */
private fun categoryOption(id: Int, o: String, scope: kotlinx.coroutines.CoroutineScope, err: MutableState<String?>, token: () -> String, rv: MutableState<JsonObject?>) { sendDraft(scope, err, token, rv, id, mapOf("category" to o)) }

@Composable private fun optionLabel(o: String) { Text(o) }

private fun projectOption(id: Int, o: String, scope: CoroutineScope, err: MutableState<String?>, token: () -> String, rv: MutableState<JsonObject?>) { sendDraft(scope, err, token, rv, id, mapOf("project" to o)) }

// The two-way kinds answer with the question's kind as the key and the chip's choice as the value.
private fun moneyInFirst(id: Int, scope: CoroutineScope, err: MutableState<String?>, token: () -> String, rv: MutableState<JsonObject?>) { sendDraft(scope, err, token, rv, id, mapOf("money_in" to "orders_payments")) }
private fun moneyInSecond(id: Int, scope: CoroutineScope, err: MutableState<String?>, token: () -> String, rv: MutableState<JsonObject?>) { sendDraft(scope, err, token, rv, id, mapOf("money_in" to "goods_material_sold")) }
private fun partyPaymentFirst(id: Int, scope: CoroutineScope, err: MutableState<String?>, token: () -> String, rv: MutableState<JsonObject?>) { sendDraft(scope, err, token, rv, id, mapOf("party_payment" to "sent_to_me")) }
private fun partyPaymentSecond(id: Int, scope: CoroutineScope, err: MutableState<String?>, token: () -> String, rv: MutableState<JsonObject?>) { sendDraft(scope, err, token, rv, id, mapOf("party_payment" to "party_sent")) }

// The Other chips name the kind being answered by hand; the sheet for it is opened by the holder of [other].
private fun whatOther(q: JsonObject, d: JsonObject, other: MutableState<String>) { other.value = "what" }
private fun projectOther(q: JsonObject, d: JsonObject, other: MutableState<String>) { other.value = "project" }
private fun splitOther(q: JsonObject, d: JsonObject, other: MutableState<String>) { other.value = "split" }
private fun splitToggle(d: JsonObject, split: MutableState<Boolean>) { split.value = !split.value }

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
    fun send(id: Int, body: Map<String, Any?>) {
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
            scope.launch { try { rv = Http.waExpenses(token()) } catch (e: Exception) { err = e.message ?: "Failed" } }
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
        SplitDialog(d, rv,
            { parts -> split = null; send(d.num("id").toInt(), mapOf("parts" to parts)) },
            { split = null })
    }

    // The pair holds the question first and the draft second. The draft id for the answer comes
    // from the draft.
    other?.let { (q, d) ->
        OtherSheet(q, d, rv,
            { body -> other = null; send(d.num("id").toInt(), body) },
            { other = null })
    }
}

/**
 * Shows this screenshot next to each possibly matching record, so the user can compare them field
 * by field.
 */
@Composable
private fun CompareCard(me: JsonObject?, others: List<JsonObject>) {
    // One side of the comparison: a titled card with the expense's details.
    @Composable
    fun side(title: String, o: JsonObject, modifier: Modifier) {
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp
        ) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                Text(
                    title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(rs(o.num("amount")), fontWeight = FontWeight.SemiBold)
                // Blank entries are dropped below. UTR is the exception: a blank UTR still prints
                // "No UTR", so its absence stays visible. Trimming the date/time pair removes the
                // stray space when only one of them is set.
                listOf(
                    o.str("party"),
                    "${o.str("date")} ${o.str("time")}".trim(),
                    if (o.str("paid_by").isNotBlank()) o.str("paid_by") else o.str("app"),
                    if (o.str("from_acct").isNotBlank()) "From \u2026${o.str("from_acct")}" else "",
                    if (o.str("utr").isNotBlank()) "UTR ${o.str("utr")}" else "No UTR",
                    o.str("note"),
                    o.str("number")
                ).forEach { s ->
                    if (s.isNotBlank()) {
                        Text(s, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // Builds one row per other record and repeats this screenshot's card on each row. An empty
    // others list renders nothing, not even this screenshot's card.
    others.forEach { o ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // When me is null, the other record's card takes the whole row width, because it is
            // then the only weighted child.
            if (me != null) side("This screenshot", me, Modifier.weight(1f))
            val source = o.str("source")
            // The source value "books" gets a fixed label. Any other source is shown with its
            // first letter capitalised, and an empty source gives an empty title.
            val title = if (source == "books") "Already in the books" else source.replaceFirstChar { it.uppercase() }
            side(title, o, Modifier.weight(1f))
        }
    }
}

@Composable
private fun HowTo() {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f),
        content = {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    "How to use",
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary
                )
                listOf(
                    "1) Copy the payment screenshot from your phone (chat, gallery, screenshot folder) \u2014 it lands on this computer's gallery folder (OneDrive \u2192 Pictures \u2192 Screenshots).",
                    "2) Come back here and click \u201CScan + improve\u201D. We recognise + sync the new screenshot, read it with AI, and de-dupe against already-pending staged drafts.",
                    "3) Nothing turns into an Expense / Income / Invoice automatically. Each parsed screenshot STAYS here in \u201Clatest\u201D mode showing the raw reading (amount, party, UTR, etc.) so you can read its details.",
                    "4) Click \u201CParse\u201D on a row to AI-find a duplicate book entry to link to it (optional).",
                    "5) Click \u201CDone\u201D / \u201CSplit\u201D to submit a row. Prefilled:",
                    "      Income when the screenshot is a CREDIT (money came in or refund).",
                    "      Expense / Inventory purchase copying FROM-account + UTR when it's a DEBIT (money went out).",
                    "   You can switch to Split (multiple categories / buckets) or edit each field before confirming.",
                    "6) On Split, add MULTIPLE buckets \u2014 Sales financed by loan, Given as advance loan, Expense + separately Owner invoices, etc. Each bucket \u2192 its own Sales (loan received) row or its own purchase row with the right category bucket.",
                    "7) The staged draft persists on the server so you can refresh the page mid-session and still see the queue, finish others, and then come back."
                ).forEach { line ->
                    Text(line, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

private fun hopWaExpensesEditSubmit(
    d: JsonObject,
    editState: MutableState<JsonObject?>,
    scope: kotlinx.coroutines.CoroutineScope,
    errState: MutableState<String>,
    token: () -> String,
    rvState: MutableState<JsonObject?>,
    body: Map<String, Any>
) {
    // Clears the edit dialog state before sending, so the dialog closes whatever the request's
    // outcome.
    editState.value = null
    // The id is read as a number and truncated to Int, so a fractional id loses its decimals.
    send(scope, errState, token, rvState, d.num("id").toInt(), body)
}

private fun hopWaExpensesEditDismiss(editState: MutableState<JsonObject?>) {
    editState.value = null
}

/** Posts one answer for a draft and shows the refreshed list; a failure, or "Failed", goes to [err]. */
private fun send(scope: CoroutineScope, err: MutableState<String>, token: () -> String,
                 rv: MutableState<JsonObject?>, id: Int, body: Map<String, Any?>) {
    scope.launch {
        err.value = ""
        try { rv.value = Http.waExpenseReview(token(), id, body) } catch (e: Exception) { err.value = e.message ?: "Failed" }
    }
}

private fun hopWaExpensesSplitSubmit(
    d: JsonObject,
    splitState: MutableState<JsonObject?>,
    scope: kotlinx.coroutines.CoroutineScope,
    errState: MutableState<String>,
    token: () -> String,
    rvState: MutableState<JsonObject?>,
    parts: List<Map<String, Any?>>
) {
    splitState.value = null
    // The split parts are sent under the single key "parts" for the same row id.
    send(scope, errState, token, rvState, d.num("id").toInt(), mapOf("parts" to parts))
}

private fun hopWaExpensesSplitDismiss(splitState: MutableState<JsonObject?>) {
    splitState.value = null
}

@Composable
private fun ReminderRow() {
    val ctx = LocalContext.current
    // Read once, on first composition. A change to the stored setting made elsewhere won't show
    // until this row is composed afresh.
    var on by remember { mutableStateOf(WaReminder.isOn(ctx)) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Remind me at 9 pm", fontWeight = FontWeight.SemiBold)
            Text("A nightly note to add the day's WhatsApp payments",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall)
        }
        // Local state flips first so the switch redraws at once. The choice is also passed to
        // WaReminder.set.
        Switch(checked = on, onCheckedChange = { on = it; WaReminder.set(ctx, it) })
    }
}

/* ── "Other expenses" sheet — split by category / project, optional memory ── */
@Composable
private fun OtherSheet(
    q: JsonObject, d: JsonObject, data: JsonObject?,
    onDone: (Map<String, Any?>) -> Unit, onClose: () -> Unit
) {
    val cat = remember { mutableStateOf(str(d, "category")) }
    // Default the project to the first part's suggestion.
    val proj = remember { mutableStateOf(arr(d, "parts").firstOrNull()?.let { str(it, "project") } ?: "") }
    val said = remember { mutableStateOf("") }
    // Memory is on unless the user turns it off.
    val rememberMe = remember { mutableStateOf(true) }

    // The state holders themselves are passed, not their values, so edits made in the text slot
    // are what the confirm slot reads.
    AlertDialog(
        onDismissRequest = onClose,
        title   = { otherSheetTitle(d) },
        text    = { otherSheetForm(d, data, cat, proj, said, rememberMe) },
        confirmButton = { otherSheetConfirm(onDone, cat, proj, said, rememberMe) },
        dismissButton = { otherSheetDismiss(onClose) }
    )
}

// Pieces of the other-payment sheet: the amount line, the form with its category,
// project, description and remember fields, and the category chip row.

private fun writeRemember(remember: MutableState<Boolean>, value: Boolean) {
    remember.value = value
}

private fun readRemember(remember: MutableState<Boolean>) = remember.value
private fun readCat(cat: MutableState<String>) = cat.value
private fun onCatChange(cat: MutableState<String>, value: String) { cat.value = value }
private fun pickCat(c: String, cat: MutableState<String>) { cat.value = c }
private fun readProj(proj: MutableState<String>) = proj.value
private fun onProjChange(proj: MutableState<String>, value: String) { proj.value = value }
private fun readSaid(said: MutableState<String>) = said.value
private fun onSaidChange(said: MutableState<String>, value: String) { said.value = value }

/** Sends the sheet's fields; blank ones are left out, and the memory choice always goes. */
@Composable
private fun otherSheetConfirm(
    onDone: (Map<String, Any?>) -> Unit, cat: MutableState<String>, proj: MutableState<String>,
    said: MutableState<String>, remember: MutableState<Boolean>,
) {
    TextButton(onClick = {
        onDone(buildMap {
            if (readCat(cat).isNotBlank()) put("category", readCat(cat).trim())
            if (readProj(proj).isNotBlank()) put("project", readProj(proj).trim())
            if (readSaid(said).isNotBlank()) put("note", readSaid(said).trim())
            put("remember", readRemember(remember))
        })
    }) { Text("Save") }
}

@Composable
private fun otherSheetDismiss(onClose: () -> Unit) {
    TextButton(onClose) { Text("Cancel") }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.projectChips(data: JsonObject?, proj: MutableState<String>) {
    (if (data != null) data.strs("projects") else null).orEmpty().forEach { p ->
        FilterChip(selected = readProj(proj) == p, onClick = { onProjChange(proj, p) }, label = { optionLabel(p) })
    }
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
                    Switch(readRemember(remember), { writeRemember(remember, it) })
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
            label = { optionLabel(c) },
        )
    }
}

/** The Other-category sheet's content: any category, the destination
 *   project, the route, and the remember toggle. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OtherSheet(
    data: JsonObject?,
    onDone: (Map<String, Any?>) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Field drafts — fresh per open.

    val cat = remember { mutableStateOf("") }

    val proj = remember { mutableStateOf("") }

    val said = remember { mutableStateOf("") }

    // Defaults to on, so confirming without touching the switch still asks for the category to be
    // remembered.
    val remember = remember { mutableStateOf(true) }

    AlertDialog(

        onDismissRequest = onClose,

        confirmButton = {
            TextButton(
                onClick = {
                    onDone(
                        buildMap {
                            // Blank fields are left out of the map rather than sent as empty
                            // strings. Sent values are trimmed.
                            if (cat.value.isNotBlank()) {
                                put(
                                    "category",
                                    cat.value.trim()
                                )
                            }

                            // Left out when blank, so picking no project sends no "project" key.
                            if (
                                proj.value.isNotBlank()
                            ) {
                                put(
                                    "project",
                                    proj.value.trim()
                                )
                            }

                            if (said.value.isNotBlank()) {
                                put(
                                    "route",
                                    said.value.trim()
                                )
                                // With no category, the route text is also sent as "note". For
                                // example, a blank category and route "Pune to Mumbai" give both
                                // "route" and "note" equal to "Pune to Mumbai".
                                if (cat.value.isBlank()) {
                                    put(
                                        "note",
                                        said.value.trim()
                                    )
                                }
                            }

                            // Always present, so the map is never empty. All-blank fields with the
                            // switch left on give just {"remember": true}.
                            put(
                                "remember",
                                remember.value
                            )
                        }
                    )
                }
            ) { Text("Create draft") }
        },

        dismissButton = {
            TextButton(onClose) { Text("Cancel") }
        },

        text = {
            Column(
                modifier =
                    modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                verticalArrangement =
                    Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    "Any category",

                    style =
                        MaterialTheme.typography.headlineSmall,

                    fontWeight = FontWeight.Black,

                    color =
                        Green
                )

                // One-tap category picks.
                FlowRow(
                    horizontalArrangement =
                        Arrangement.spacedBy(6.dp)
                ) {
                    // No chips when data is null or has no categories. A tap replaces whatever was
                    // typed, and a chip shows selected only when the field text matches it
                    // exactly, untrimmed.
                    data?.strs("categories").orEmpty().forEach { c ->

                        FilterChip(

                            selected =
                                cat.value == c,

                            onClick =
                                { cat.value = c },

                            label =
                                { Text(c) }
                        )
                    }
                }

                // Shares the draft with the chips, so typing here can deselect a chip and picking
                // a chip replaces the typed text.
                OutlinedTextField(

                    value =
                        cat.value,

                    onValueChange =
                        { cat.value = it },

                    label =
                        { Text("Category (required)") },

                    singleLine =
                        true,

                    leadingIcon =
                        { Icon(Icons.Filled.MoneyOff, null, tint = Green) },

                    modifier =
                        Modifier.fillMaxWidth()
                )

                Text(
                    "Project",

                    style =
                        MaterialTheme.typography.labelLarge,

                    color =
                        Green,

                    fontWeight = FontWeight.Bold
                )

                FlowRow(
                    horizontalArrangement =
                        Arrangement.spacedBy(6.dp)
                ) {
                    // Up to 8 known projects, plus
                    //   General.

                    val projects =
                        data?.strs("projects").orEmpty().take(8) +
                            "General"

                    // Same rule as the category chips: a tap overwrites the text field, and
                    // selection is an exact string match.
                    projects.forEach { p ->

                        FilterChip(

                            selected =
                                proj.value == p,

                            onClick =
                                { proj.value = p },

                            label =
                                { Text(p) }
                        )
                    }
                }

                // Free text here can name a project outside the chip list. It is sent as typed,
                // then trimmed.
                OutlinedTextField(

                    value =
                        proj.value,

                    onValueChange =
                        { proj.value = it },

                    label =
                        { Text("Project (optional)") },

                    singleLine =
                        true,

                    leadingIcon =
                        {
                            Icon(
                                Icons
                                    .Outlined
                                    .Route,
                                null,
                                tint =
                                    Green
                            )
                        },

                    modifier =
                        Modifier.fillMaxWidth()
                )

                // Stored under the key "said", this feeds both "route" and, when the category is
                // blank, "note".
                OutlinedTextField(

                    value =
                        said.value,

                    onValueChange =
                        { said.value = it },

                    label =
                        {
                            Text(
                                "Route (if travel)"
                            )
                        },

                    singleLine =
                        true,

                    leadingIcon =
                        {
                            Icon(
                                Icons.Outlined.Place,
                                null,
                                tint =
                                    Green
                            )
                        },

                    modifier =
                        Modifier.fillMaxWidth()
                )

                Row(
                    verticalAlignment =
                        Alignment.CenterVertically,

                    modifier =
                        Modifier.fillMaxWidth()
                ) {
                    Text(

                        "Remember category per vendor (instant recall next time)",

                        style =
                            MaterialTheme.typography.bodySmall,

                        modifier =
                            Modifier.weight(1f)
                    )

                    // Only flips the flag sent back. The per-vendor recall happens wherever
                    // onDone's map is handled.
                    Switch(
                        checked = remember.value,
                        onCheckedChange = {
                            remember.value = it
                        },

                        colors =
                            SwitchDefaults.colors(
                                checkedThumbColor =
                                    Gold,

                                checkedTrackColor =
                                    Green
                            )
                    )
                }
            }
        }
    )
}

/** Edit-before-confirm: change amount / payee / date / UTR / note /
 *   category / project, THEN create the proposal. */
@Composable
private fun EditDraft(
    d: JsonObject,
    data: JsonObject?,
    onDone: (Map<String, Any?>) -> Unit,
    onClose: () -> Unit
) {
    // Shown with two decimals, e.g. 1234.5 becomes "1234.50", so an untouched field parses back
    // equal and is not sent. An amount with more decimals, e.g. 12.345, shows as "12.35" and so
    // counts as changed.
    val amount =
        remember {
            mutableStateOf(
                String.format(
                    "%.2f",
                    d.num("amount")
                )
            )
        }

    val payee =
        remember {
            // Each field starts from the draft and lives for one open of the dialog. The confirm
            // button compares the edits against d again, not against these starting values.
            mutableStateOf(d.str("payee"))
        }

    val date =
        remember {
            mutableStateOf(
                d.str("pay_date")
            )
        }

    val utr =
        remember {
            mutableStateOf(d.str("utr"))
        }

    val note =
        remember {
            mutableStateOf(d.str("note"))
        }

    // Sent as "category" only when it is non-blank and differs from the draft's value.
    val cat =
        remember {
            mutableStateOf(
                d.str("category")
            )
        }
    // Prefill the project only when the draft has a single part.

    val project =
        remember {
            // A draft with zero parts or two or more parts starts with a blank project. Only a
            // one-part draft is prefilled from its part.
            val parts =
                d.arr("parts")

            mutableStateOf(
                if (parts.size == 1) {
                    parts[0].str("project")
                } else {
                    ""
                }
            )
        }

    AlertDialog(

        onDismissRequest = onClose,

        confirmButton = {
            TextButton(
                onClick = {
                    onDone(
                        buildMap {
                            // Only changed, non-blank fields go into the map. Blanking a field
                            // leaves the stored value in place, and a dialog confirmed untouched
                            // sends an empty map.
                            fun differ(
                                a: String,
                                b: String
                            ) =
                                a.isNotBlank() &&
                                    a !=
                                    b

                            // Text that isn't a number parses to null, which never equals the
                            // stored amount, so "amount" is then sent with a null value rather
                            // than left out.
                            if (
                                amount.value.toDoubleOrNull() !=
                                d.num("amount")
                            ) {
                                put(
                                    "amount",
                                    amount.value
                                        .toDoubleOrNull()
                                )
                            }

                            if (
                                differ(
                                    payee.value,
                                    d.str("payee")
                                )
                            ) {
                                put(
                                    "payee",
                                    payee.value
                                )
                            }

                            if (
                                differ(
                                    date.value,
                                    d.str("pay_date")
                                )
                            ) {
                                // The result key is "date", while the draft holds the value under
                                // "pay_date".
                                put(
                                    "date",
                                    date.value
                                )
                            }

                            if (
                                differ(
                                    utr.value,
                                    d.str("utr")
                                )
                            ) {
                                put(
                                    "utr",
                                    utr.value
                                )
                            }

                            if (
                                differ(
                                    note.value,
                                    d.str("note")
                                )
                            ) {
                                // The result key is "narration", while the draft holds the value
                                // under "note".
                                put(
                                    "narration",
                                    note.value
                                )
                            }

                            if (
                                differ(
                                    cat.value,
                                    d.str("category")
                                )
                            ) {
                                put(
                                    "category",
                                    cat.value
                                )
                            }

                            // Compared with the first part's project. For a multi-part draft the
                            // field starts blank, so only a typed, non-blank project is sent.
                            // Unlike the other sheet, values here are not trimmed.
                            if (
                                project.value.isNotBlank() &&
                                project.value !=
                                d.arr(
                                    "parts"
                                )
                                    .firstOrNull()
                                    ?.str(
                                        "project"
                                    )
                                    .orEmpty()
                            ) {
                                put(
                                    "project",
                                    project.value
                                )
                            }
                        }
                    )
                }
            ) {
                Text(

                    "Create proposal",

                    color =
                        Green,

                    fontWeight =
                        FontWeight.Bold
                )
            }
        },

        dismissButton = {
            TextButton(onClose) {
                Text("Cancel")
            }
        },

        title = {
            Text(
                "Edit details",
                fontWeight =
                    FontWeight.Bold
            )
        },

        text = {
            Column(
                verticalArrangement =

                    Arrangement
                        .spacedBy(10.dp),

                modifier =
                    Modifier.fillMaxWidth()
            ) {
                OutlinedTextField(

                    value = amount.value,

                    onValueChange = {
                        amount.value = it
                    },

                    label = {
                        Text("Amount ₹")
                    },

                    singleLine =
                        true
                )

                OutlinedTextField(

                    value = payee.value,

                    onValueChange = {
                        payee.value = it
                    },

                    label = {
                        Text("Payee")
                    },

                    singleLine =
                        true
                )

                Row(
                    horizontalArrangement =
                        Arrangement.spacedBy(
                            10.dp
                        )
                ) {
                    OutlinedTextField(

                        value =
                            date.value,

                        onValueChange =
                            {
                                date.value = it
                            },

                        label =
                            {
                                Text(
                                    "Date (YYYY-MM-DD)"
                                )
                            },

                        singleLine =
                            true,

                        modifier =
                            Modifier.weight(
                                1f
                            )
                    )

                    OutlinedTextField(

                        value = utr.value,

                        onValueChange =
                            { utr.value = it },

                        label = {
                            Text("UTR")
                        },

                        singleLine =
                            true,

                        modifier =
                            Modifier.weight(
                                1f
                            )
                    )
                }

                OutlinedTextField(

                    value = note.value,

                    onValueChange =
                        { note.value = it },

                    label = {
                        Text("Narration")
                    },

                    singleLine =
                        true
                )

                OutlinedTextField(

                    value = cat.value,

                    onValueChange =
                        { cat.value = it },

                    label = {
                        Text(
                            "Category"
                        )
                    },

                    singleLine =
                        true
                )

                OutlinedTextField(

                    value =
                        project.value,

                    onValueChange =
                        {
                            project.value =
                                it
                        },

                    label = {
                        Text(
                            "Project (optional)"
                        )
                    },

                    singleLine =
                        true
                )

                // The recomputation happens wherever onDone's map goes. This dialog only collects
                // the changed fields.
                Text(
                    "The whole proposal (GST/TDS/voucher) recomputes from your edits. " +
                        "Change the amount to partially-pay bills.",
                    style =
                        MaterialTheme.typography.bodySmall,
                    color =
                        Color.White.copy(
                            alpha =
                                0.6f
                        )
                )
            }
        }
    )
}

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

private fun amountText(state: MutableState<String>) = state.value
private fun setAmountText(state: MutableState<String>, s: String) { state.value = s }
private fun payeeText(state: MutableState<String>) = state.value
private fun setPayeeText(state: MutableState<String>, s: String) { state.value = s }
private fun dateText(state: MutableState<String>) = state.value
private fun setDateText(state: MutableState<String>, s: String) { state.value = s }
private fun utrText(state: MutableState<String>) = state.value
private fun setUtrText(state: MutableState<String>, s: String) { state.value = s }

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

private fun categoryInput(cat: MutableState<String>, value: String) {
    setCategoryText(cat, value)
}

private fun projectInput(proj: MutableState<String>, value: String) {
    setProjectText(proj, value)
}

private fun leaveOutDone(onDone: (Map<String, Any>) -> Unit) {
    // This sends only the leave_out flag, with no field values.
    onDone(mapOf("leave_out" to true))
}

@Composable
private fun draftSaveButton(
    onDone: (Map<String, Any>) -> Unit, d: JsonObject, amount: MutableState<String>, payee: MutableState<String>,
    utr: MutableState<String>, noteTxt: MutableState<String>, date: MutableState<String>,
    cat: MutableState<String>, proj: MutableState<String>,
) {
    TextButton(onClick = { saveDraft(onDone, d, amount, payee, utr, noteTxt, date, cat, proj) }) { Text("Save") }
}

private fun saveDraft(
    onDone: (Map<String, Any>) -> Unit, d: JsonObject, amount: MutableState<String>, payee: MutableState<String>,
    utr: MutableState<String>, noteTxt: MutableState<String>, date: MutableState<String>,
    cat: MutableState<String>, proj: MutableState<String>,
) {
    val v = mutableMapOf<String, Any>()
    // Thousands separators are stripped, so "1,250.00 " is sent as "1250.00".
    v["amount"] = amountText(amount).replace(",", "").trim()
    v["payee"] = payeeText(payee)
    v["utr"] = utrText(utr)
    v["note"] = noteText(noteTxt)
    // Date and category are only sent when non-blank. Payee, UTR and note are always sent as-is.
    if (dateText(date).isNotBlank()) v["pay_date"] = dateText(date).trim()
    if (categoryText(cat).isNotBlank()) v["category"] = categoryText(cat).trim()
    // A project is only sent for drafts with at most one part
    if (projectText(proj).isNotBlank() && arr(d, "parts").size <= 1) v["project"] = projectText(proj).trim()
    onDone(v)
}

@Composable
private fun closeButton(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text("Close") }
}

@Composable
private fun SplitDialog(d: JsonObject, data: JsonObject?, onDone: (List<Map<String, Any>>) -> Unit, onClose: () -> Unit) {
    val total = num(d, "amount")
    // The count comes from the first "split" question and is clamped to 2..6, so a count of 9
    // gives 6 rows. With no such question there are 2 rows.
    val n = arr(d, "questions").firstOrNull { str(it, "kind") == "split" }?.let { num(it, "count").toInt().coerceIn(2, 6) } ?: 2
    val projects = (data?.let { strs(it, "projects") }) ?: emptyList()

    // Rows are built once per dialog and ignore later changes to n or total. Each row is prefilled
    // with the project at its index, or blank, plus an even share at two decimals. Total 1000
    // split 3 ways gives "333.33" each, which sums to 999.99.
    val rows = remember { List(n) { i -> mutableStateOf(if (i < projects.size) projects[i] else "") to mutableStateOf("%.2f".format(total / n)) } }
    val msg = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { SplitDialogActions(rows, total, onDone, msg) },
        dismissButton = { splitDialogCloseButton(onClose) },
        title = { Text("Split ${rs(total)}") },
        text = { SplitDialogBody(rows, projects, msg) },
    )
}

private fun splitMessage(msg: MutableState<String?>): String? {
    return msg.value
}

private fun setSplitMessage(msg: MutableState<String?>, value: String?) {
    msg.value = value
}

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

// Dismiss button of the split dialog.
@Composable
private fun splitDialogCloseButton(onClose: () -> Unit) {
    // onClose is passed positionally as onClick, so every tap calls it.
    TextButton(onClose) { Text("Cancel") }
}
