package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.JsonObject
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.talterel.nexora20.util.HopDocLayout
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.Dp
import androidx.compose.material3.Button
import androidx.compose.runtime.remember
import com.talterel.nexora20.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import java.time.ZoneId
import java.time.ZoneOffset
import androidx.compose.material3.FilterChip
import androidx.compose.ui.unit.sp

private suspend fun postDraftWindow(
    d: JsonObject, money: Boolean, token: String, key: String, path: String,
    acc: MutableState<Long?>, onDone: () -> Unit, err: MutableState<String?>, busy: MutableState<Boolean>,
) {
    runCatching {
        // Converted to a plain map so the payment account can be added; Gson reads JSON numbers
        // here as Double.
        val raw: Map<*, *> = Gson().fromJson(d, Map::class.java)
        val m = raw.mapKeys { it.key.toString() }.toMutableMap()
        if (money) m["payment_account_id"] = acc.value
        // A transaction created by an earlier tap is kept on the draft, so another tap only repeats the link.
        val tid = wl(d, "_posted_txn_id") ?: run {
            val res = HopJsonApi.post(token, "/api/v1/hop/party-transactions", m)
            val obj = res.asJsonObject!!
            // Falls back to "id" when the response lacks party_txn_id.
            (wl(obj, "party_txn_id") ?: wl(obj, "id"))?.also { d.addProperty("_posted_txn_id", it) }
        }
        // Link the created transaction back to the draft's follow-up endpoint
        when (key) {
            "refund_pay" ->
                HopJsonApi.post(token, path.replace("/refund_pay", "/refund_settle"), mapOf("payment_txn_id" to tid))
            "po_draft" ->
                HopJsonApi.post(token, path.replace("/po_draft", "/po_link"), mapOf("po_txn_id" to tid))
            "bill_draft" ->
                HopJsonApi.post(token, path.replace("/bill_draft", "/bill_link"), mapOf("bill_txn_id" to tid))
            "release" ->
                HopJsonApi.post(token, path.replace("/release", "/settle"), mapOf("payment_txn_id" to tid))
            else -> Unit
        }
    }.onSuccess { onDone() }.onFailure { err.value = it.message }
    // Cleared after success or failure; onDone runs only when the create and any follow-up link
    // both succeed.
    busy.value = false
}

/*
 * Shared primitives for the Work module screens: the colour palette, confirmation
 * texts, forgiving JSON field readers, date and money formatters and a
 * linked-record button.
 */

//  Palette, with the semantic accents for status.
val WK_INK = Color(0xFF0F172A)
val WK_MUTED = Color(0xFF64748B)
val WK_LINE = Color(0xFFE2E8F0)
val WK_RED = Color(0xFFB91C1C)
val WK_GREEN = Color(0xFF047857)
val WK_AMBER = Color(0xFFB45309)
val WK_NAVY = Color(0xFF1E3A8A)
val WK_CYAN = Color(0xFF0E7490)

private val CONFIRM = mapOf(
    "delete" to "Delete this task? It cannot be brought back.",
    "withdraw" to "Withdraw this request? The approver will not see it any more.",
    "cancel" to "Cancel this? It cannot be undone.",
)

//  JSON reading, forgiving of loosely-typed values
fun JsonObject.ws(k: String): String =
    get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

/**
 * Reads through the string and a double so "12", "12.0" and 12.9 all give a value. The fraction is
 * cut toward zero, so "12.9" gives 12. Returns null when the key is absent, not a primitive or not
 * numeric.
 */
fun JsonObject.wl(k: String): Long? {
    val el = get(k)?.takeIf { it.isJsonPrimitive } ?: return null
    return el.asString?.toDoubleOrNull()?.toLong()
}

/**
 * An absent or non-numeric value reads as 0.0, the same as a real zero.
 */
fun JsonObject.wd(k: String): Double {
    val el = get(k)?.takeIf { it.isJsonPrimitive } ?: return 0.0
    return el.asString?.toDoubleOrNull() ?: 0.0
}

fun JsonObject.wb(k: String): Boolean {
    val el = get(k)?.takeIf { it.isJsonPrimitive } ?: return false
    return el.asBoolean || el.asString == "1"
}

fun JsonObject.wlist(k: String): List<JsonObject> =
    (get(k)?.takeIf { it.isJsonArray }?.asJsonArray)
        ?.mapNotNull { el -> if (el.isJsonObject) el.asJsonObject else null }
        .orEmpty()

// The same readers in call form, ws(o, "k"), as many pages call them.
@JvmName("wsCall")
fun ws(o: JsonObject, k: String): String = o.ws(k)
@JvmName("wlCall")
fun wl(o: JsonObject, k: String): Long? = o.wl(k)
@JvmName("wdCall")
fun wd(o: JsonObject, k: String): Double = o.wd(k)
@JvmName("wbCall")
fun wb(o: JsonObject, k: String): Boolean = o.wb(k)
@JvmName("wlistCall")
fun wlist(o: JsonObject, k: String): List<JsonObject> = o.wlist(k)

/** Indian rupee amount with no fraction digits. */
fun wkInr(v: Double): String {
    // Indian grouping with rounding, so 1234567.4 gives "₹12,34,567".
    val f = NumberFormat.getNumberInstance(Locale("en", "IN"))
    f.maximumFractionDigits = 0
    return "₹" + f.format(v)
}

/** The date part of an ISO timestamp, formatted by [HopDocLayout.vyaparDate]; the raw date part when it does not parse. */
fun wkDate(iso: String): String {
    // Keeps the leading yyyy-MM-dd of a timestamp. Parsing only checks that part is a valid date.
    // Any failure, including one in the formatter, returns that part unchanged.
    val day = iso.take(10)
    return try {
        LocalDate.parse(day)
        HopDocLayout.vyaparDate(day)
    } catch (_: Throwable) {
        day
    }
}

/**
 * A button that opens a linked record via [HopWorkNav]. Renders nothing when the
 * id is missing, the type is blank or [HopWorkNav] cannot open the type.
 */
@Composable
fun HopOpenLinked(type: String, id: Long?, label: String = "Open record") {
    if (id == null || type.isBlank() || !HopWorkNav.canOpen(type)) return
    OutlinedButton(onClick = { HopWorkNav.open(type, id) }) { Text(label) }
}

private fun JsonObject.fieldList(): List<JsonObject> =
    (get("fields")?.takeIf { it.isJsonArray }?.asJsonArray)
        ?.mapNotNull { el -> if (el.isJsonObject) el.asJsonObject else null }.orEmpty()

private fun sendHopAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, extra: Map<String, Any>,
    token: String, ctx: Context, onDone: (JsonObject?) -> Unit, draft: MutableState<Triple<JsonObject, JsonObject, String>?>, a: JsonObject, body: Map<String, Any?>,
) {
    // Without a call object nothing is sent, and busy and err are left untouched.
    val call = a.getAsJsonObject("call") ?: return
    // Both "/api/v1/hop/x" and "/x" become "/api/v1/hop/x", so the call path may be given with or
    // without the prefix.
    val path = "/api/v1/hop" + call.ws("path").removePrefix("/api/v1/hop")
    busy.value = true; err.value = null
    scope.launch {
        runCatching {
            // On duplicate keys the later map wins: body overrides extra. A fresh operation_key is
            // added last on every send, so it cannot be overridden and no two sends share one.
            val sendBody = extra + body + ("operation_key" to UUID.randomUUID().toString())
            // DELETE sends no body, and any other or missing method is sent as POST.
            when (call.ws("method")) {
                "PUT" -> HopJsonApi.put(token, path, sendBody)
                "PATCH" -> HopJsonApi.patch(token, path, sendBody)
                "DELETE" -> HopJsonApi.delete(token, path)
                else -> HopJsonApi.post(token, path, sendBody)
            }
        }.onSuccess { resp ->
            val obj = if (resp.isJsonObject) resp.asJsonObject else null
            val pd = obj?.getAsJsonObject("payment_draft")
            // A nested payment_draft takes precedence. Otherwise the whole response counts as a
            // draft only when it has both txn_type and lines.
            val readyDraft = when {
                obj != null && pd != null -> pd
                obj != null && obj.has("txn_type") && obj.has("lines") -> obj
                else -> null
            }
            if (readyDraft != null) {
                // A response carrying a payment draft opens it for review instead of finishing the action.
                draft.value = Triple(a, readyDraft, path)
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.action_done_saved, a.ws("label")), Toast.LENGTH_SHORT).show()
                onDone(obj)
            }
        }.onFailure { err.value = it.message }
        // This runs after both success and failure, so the buttons are re-enabled either way.
        busy.value = false
    }
}

// The action buttons themselves: disabled buttons show the reason on tap (and offer a jump to the
// rule when a link is given), enabled ones ask for what they need (reason / approver / fields) and then
// send the call and pass the response to onDone.
@Composable
private fun FlowRowScope.hopActionButtons(
    actions: List<JsonObject>, scope: CoroutineScope, extra: Map<String, Any>, token: String,
    ctx: Context, onDone: (JsonObject?) -> Unit,
    why: MutableState<String>, whyLink: MutableState<String?>, ask: MutableState<Ask?>,
    busy: MutableState<Boolean>, err: MutableState<String?>, draft: MutableState<Triple<JsonObject, JsonObject, String>?>,
) {
    actions.forEach { a ->
        val on = a.wb("enabled"); val label = a.ws("label")
        val onClick = remember(on, label, a, scope, extra, token, ctx, onDone) {
            {
                when {
                    !on -> {
                        why.value = "$label: ${a.ws("reason")}"
                        // This is cleared to null when the action has no link, so a link from an
                        // earlier tap is not kept.
                        whyLink.value = a.getAsJsonObject("link")?.let { it.ws("setting") }
                    }
                    // Actions that need input or a confirmation open a prompt; the rest are sent directly.
                    a.wb("needs_reason") || a.ws("key") in setOf("reschedule", "snooze", "delegate", "assign", "approve")
                        || a.ws("key") in CONFIRM || a.fieldList().isNotEmpty() -> {
                        ask.value = Ask(a)
                    }
                    else -> sendHopAction(scope, busy, err, extra, token, ctx, onDone, draft, a, emptyMap())
                }
            }
        }
        val primary = a.ws("key") in setOf("approve", "complete", "release", "publish")
        // The enabled flag follows only busy, not the action's own flag. Disabled actions stay
        // tappable so they can show their reason.
        if (primary) Button(onClick = onClick, enabled = !busy.value) { Text(label) }
        else OutlinedButton(onClick = onClick, enabled = !busy.value) {
            Text(label, color = if (on) WK_INK else WK_MUTED)
        }
    }
}

// Opens the business rules screen focused on the given setting.
private fun navigateToRule(setting: String) {
    HopWorkNav.focusRule.value = setting; HopMode.navigate.value = "business_rules"
}

// Closes the payment draft review without saving.
private fun dismissDraft(draft: MutableState<Triple<JsonObject, JsonObject, String>?>) {
    draft.value = null
}

// Closes the payment draft review after it was saved and reports the action as done.
private fun finishDraftSaved(
    ctx: Context, a: JsonObject, onDone: (JsonObject?) -> Unit, draft: MutableState<Triple<JsonObject, JsonObject, String>?>,
) {
    draft.value = null
    Toast.makeText(ctx, ctx.getString(R.string.action_done_saved, a.ws("label")), Toast.LENGTH_SHORT).show()
    // There is no response object here, so onDone gets null.
    onDone(null)
}

// Closes the prompt without sending anything.
private fun dismissAsk(ask: MutableState<Ask?>) {
    ask.value = null
}

// Closes the prompt and sends the action with the answers it collected.
private fun submitAsk(
    a: JsonObject, ask: MutableState<Ask?>, scope: CoroutineScope, busy: MutableState<Boolean>,
    err: MutableState<String?>, extra: Map<String, Any>, token: String, ctx: Context, onDone: (JsonObject?) -> Unit,
    draft: MutableState<Triple<JsonObject, JsonObject, String>?>, body: Map<String, Any?>,
) {
    // The prompt is closed before sending so it cannot be submitted twice.
    ask.value = null
    sendHopAction(scope, busy, err, extra, token, ctx, onDone, draft, a, body)
}

/**
 * Option id paired with its display label.
 */
private typealias AskPick = Pair<Long, String>

private typealias AskFields = List<JsonObject>

/** Renders one ask spec as a dialog and sends the collected values back. */
@Composable
private fun AskWindow(
    token: String,
    spec: JsonObject,
    onClose: () -> Unit,
    onSend: (Map<String, Any>) -> Unit,
) {
    val key = spec.ws("key")
    val fields: AskFields = spec.fieldList()

    // Snooze, delegate and an assign without fields use the single-line prompt.
    val singleLine = key in setOf("snooze", "delegate") || (key == "assign" && fields.isEmpty())

    val text = remember { mutableStateOf("") }
    val mins = remember { mutableStateOf(0) }
    val person = remember { mutableStateOf<Long?>(null) }
    val vals = remember { mutableStateMapOf<String, String>() }            // field key -> value
    val picks = remember { mutableStateMapOf<String, List<AskPick>>() }    // field key -> (id to label)
    val people = remember { mutableStateOf<List<JsonObject>>(emptyList()) }

    // Delegate (approvers only) and an assign without fields need the people list.
    LaunchedEffect(Unit) {
        if (key == "delegate" || (key == "assign" && fields.isEmpty())) {
            runCatching {
                HopJsonApi.get(token, "/api/v1/hop/work/people").asJsonArray
                    .map { it.asJsonObject }
            }.onSuccess { list ->
                people.value = if (key == "delegate") list.filter { p -> p.wb("can_approve") } else list
            }
        }
        // Each picker field's options from its list endpoint (up to 30).
        fields.filter { it.ws("type") in setOf("person", "vendor", "order", "enquiry") }.forEach { f ->
            val type = f.ws("type")
            val path = when (type) {
                "person" -> "/api/v1/hop/work/people"
                "vendor" -> "/api/v1/hop/vendors"
                "order" -> "/api/v1/hop/party-transactions?txn_type=65"
                else -> "/api/v1/hop/front/enquiries?status=open"
            }
            // Lists arrive either as a bare array or as an object with a "rows" array; anything
            // else gives no options. A failed fetch leaves the field with no entry in picks.
            runCatching { HopJsonApi.get(token, path) }.onSuccess { el ->
                val rows = (if (el.isJsonArray) el.asJsonArray
                else el.asJsonObject.get("rows")?.asJsonArray)
                    ?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null } ?: emptyList()
                picks[f.ws("key")] = rows.mapNotNull { r ->
                    val id = r.wl(if (type == "person") "user_id" else "id")
                    // Rows without a numeric id are dropped, so take(30) keeps up to 30 usable
                    // options rather than the first 30 rows.
                    id ?: return@mapNotNull null
                    val label = when (type) {
                        "person" -> r.ws("name")
                        "vendor" -> r.ws("company").ifBlank { r.ws("name") }
                        "order" -> listOf(r.ws("txn_number"), r.ws("party_name"))
                            .filter { it.isNotBlank() }.joinToString(" · ")
                        else -> listOf(r.ws("project_name"), r.ws("party_name"))
                            .filter { it.isNotBlank() }.joinToString(" · ")
                    }
                    id to label
                }.take(30)
            }
        }
    }

    val requiredOk = fields.filter { it.wb("required") }.all {
        when (it.ws("type")) {
            "lines" -> linesOf(vals, it.ws("key")).isNotEmpty()
            "bool" -> vals[it.ws("key")] == "true"
            else -> (vals[it.ws("key")] ?: "").isNotBlank()
        }
    }
    // Branch order matters: snooze and delegate return before the reason and required checks, so
    // needs_reason and required fields never block them.
    val ready = when {
        // A value of 0 counts as no choice made.
        key == "snooze" -> mins.value != 0
        key == "delegate" -> person.value != null
        // An assign without fields is only ready once a person is chosen; otherwise it falls
        // through to the checks below.
        key == "assign" && fields.isEmpty() && person.value == null -> false
        spec.wb("needs_reason") && text.value.isBlank() -> false
        !requiredOk -> false
        else -> true
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = {
            SpacedColumn(spacedBy = Nexora.Space.xs) {
                Text(spec.ws("title"), fontWeight = FontWeight.SemiBold)
                Text(spec.ws("context"), style = MaterialTheme.typography.bodySmall,
                    color = Nexora.muted)
            }
        },
        text = {
            SpacedColumn(spacedBy = Nexora.Space.sm, modifier = Modifier.fillMaxWidth()) {
                if (key == "snooze") {
                    Text("How long?", style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { minuteChips(mins) }
                } else {
                    val nt = spec.ws("note_title")
                    // Here key is delegate or an assign without fields, since snooze was handled
                    // above.
                    if (singleLine) {
                        OutlinedTextField(
                            value = text.value,
                            onValueChange = { text.value = it },
                            label = { Text(if (nt.isNotBlank()) nt else "Note / reason") },
                            modifier = Modifier.fillMaxWidth(),
                            colors = Nexora.textFieldColors(),
                        )
                        if (people.value.isNotEmpty()) {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { personChips(people, person) }
                        }
                    } else {
                        if (nt.isNotBlank()) Text(nt, style = MaterialTheme.typography.labelMedium)
                        SpacedColumn(
                            spacedBy = Nexora.Space.sm,
                            modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                        ) {
                            AskFieldList(
                                fields = fields,
                                picks = picks,
                                people = people,
                                vals = vals,
                                person = person,
                            )
                            OutlinedTextField(
                                value = text.value,
                                onValueChange = { text.value = it },
                                label = { Text("Note (optional)") },
                                modifier = Modifier.fillMaxWidth(),
                                colors = Nexora.textFieldColors(),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            AskWindowConfirm(fields, spec, key, { b -> onSend(b.filterValues { it != null }.mapValues { it.value!! }) }, ready, text, vals, mins, person, ::linesOf)
        },
        dismissButton = {
            AskWindowDismiss(onClose)
        },
    )
}

// Collects up to three item/quantity rows of a field, skipping rows with a blank item
// or a quantity that is missing, unparsable or not positive.
private fun linesOf(vals: SnapshotStateMap<String, String>, fk: String): List<Map<String, Any>> =
    (0..2).mapNotNull { i ->
        val item = (vals["$fk.item.$i"] ?: "").trim()
        // A missing or unparsable quantity becomes 0.0, so the positive check drops the row; "abc"
        // and "-1" are both skipped.
        val qty = (vals["$fk.qty.$i"] ?: "").trim().toDoubleOrNull() ?: 0.0
        // The quantity is stored as a Double, so "2" becomes 2.0.
        if (item.isNotEmpty() && qty > 0.0) mapOf("item" to item, "qty" to qty) else null
    }

// Title row of the ask window: bold label, note button and close button.
@Composable
private fun askWindowContent(a: JsonObject, onClose: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the label fill the leftover width, keeping both buttons at the right
        // edge.
        Text(a.ws("label"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
        HopNoteMiniButton()
        IconButton(onClose) { Icon(Icons.Filled.Close, "Close") }
    }
}

// Send button of the ask window: collects the note, the typed field values and the
// key-specific extras into one request body and hands it to onSend.
@Composable
private fun AskWindowConfirm(
    fields: List<JsonObject>,
    a: JsonObject,
    key: String,
    onSend: (Map<String, Any?>) -> Unit,
    ready: Boolean,
    text: MutableState<String>,
    vals: SnapshotStateMap<String, String>,
    mins: MutableState<Int>,
    person: MutableState<Long?>,
    linesOf: (SnapshotStateMap<String, String>, String) -> List<Map<String, Any?>>
) {
    // Only these four are keys. Text, values, minutes and person are state holders that are read
    // at click time, so typing does not rebuild the lambda.
    val onClick = remember(fields, a, key, onSend) {
        {
            val b = LinkedHashMap<String, Any?>()
            if (text.value.isNotBlank()) {
                // Blank text sends neither key. Otherwise the same trimmed text goes out as both
                // reason and note.
                b["reason"] = text.value.trim()
                b["note"] = text.value.trim()
            }
            val f = LinkedHashMap<String, Any?>()
            for (field in fields) {
                val k = field.ws("key")
                val v = (vals[k] ?: "").trim()
                // Values that fail to parse are dropped and the key is left out. Ids split on
                // commas or spaces, and an empty list is omitted. A bool is sent only if its key
                // exists, and anything but "true" counts as false.
                when (field.ws("type")) {
                    // id pickers hold a single numeric id
                    "enquiry", "person", "vendor", "order" -> v.toLongOrNull()?.let { f[k] = it }
                    "ids" -> v.split(',', ' ')
                        .mapNotNull { it.trim().toLongOrNull() }
                        .takeIf { it.isNotEmpty() }
                        ?.let { f[k] = it }
                    "num" -> v.toDoubleOrNull()?.let { f[k] = it }
                    "bool" -> if (vals[k] != null) f[k] = (vals[k] == "true")
                    "lines" -> linesOf(vals, k).takeIf { it.isNotEmpty() }?.let { f[k] = it }
                    else -> if (v.isNotEmpty()) f[k] = v
                }
            }
            // With a wrap key, the fields go out as a one-element list under it. Without one, they
            // merge at top level and can overwrite reason or note.
            val wrap = a.ws("wrap")
            if (wrap.isNotBlank()) {
                b[wrap] = listOf(f)
            } else {
                b.putAll(f)
            }
            // These extras are written after the fields, so they replace any field of the same
            // name.
            when (key) {
                "assign" -> if (fields.isEmpty()) b["user_id"] = person.value
                "snooze" -> if (mins.value == -1) {
                    // -1 means "until tomorrow 10:00 India time", sent as UTC
                    val ist = ZoneId.of("Asia/Kolkata")
                    // 10:00 in Asia/Kolkata (UTC+5:30) is 04:30 UTC, so the string ends in
                    // "T04:30Z".
                    b["until"] = LocalDate.now(ist).plusDays(1).atTime(10, 0).atZone(ist)
                        .withZoneSameInstant(ZoneOffset.UTC).toOffsetDateTime().toString()
                } else {
                    b["minutes"] = mins.value
                }
                "delegate" -> b["to"] = person.value
            }
            onSend(b)
        }
    }
    Button(onClick = onClick, enabled = ready) {
        Text(a.ws("label"))
    }
}

@Composable
private fun AskWindowDismiss(onClose: () -> Unit) {
    TextButton(onClick = onClose) {
        Text("Cancel")
    }
}

@Composable
fun WkCard(
    modifier: Modifier = Modifier,
    border: Color = WK_LINE,
    content: @Composable () -> Unit
) {
    Surface(shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, border), modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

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
            scope.launch { postDraftWindow(d, money, token, key, path, acc, onDone, err, busy) }
        },
        enabled = !busy.value && (!money || acc.value != null),
    ) { Text("Save") }
}

@Composable
private fun DraftWindowDismiss(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text("Cancel") }
}


// ── The action row and the pieces of its prompt ────────────────────────────

/** An action waiting for its prompt (reason, approver, fields) to be answered. */
private class Ask(val a: JsonObject)

/** A column with [spacedBy] between its children. */
@Composable
private fun SpacedColumn(spacedBy: Dp, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(spacedBy), content = content)
}

/** Spacing, text colour and field colours of the action prompt. */
private object Nexora {
    object Space {
        val xs = 4.dp
        val sm = 8.dp
    }
    val muted = WK_MUTED

    @Composable
    fun textFieldColors() = androidx.compose.material3.OutlinedTextFieldDefaults.colors()
}

/** The prompt's fields, each drawn by its type; values land in [vals], ids as text. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AskFieldList(
    fields: List<JsonObject>,
    picks: SnapshotStateMap<String, List<AskPick>>,
    people: MutableState<List<JsonObject>>,
    vals: SnapshotStateMap<String, String>,
    person: MutableState<Long?>,
) {
    fields.forEach { f ->
        val fk = f.ws("key")
        val lbl = f.ws("label") + if (f.wb("required")) " *" else ""
        when (f.ws("type")) {
            "choice" -> {
                Text(lbl, color = WK_MUTED, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { optionChips(f, vals, fk) }
            }
            "bool" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(lbl, Modifier.weight(1f))
                androidx.compose.material3.Switch(checked = vals[fk] == "true", onCheckedChange = { setFieldFlag(vals, fk, it) })
            }
            "date" -> HopDateField(value = vals[fk].orEmpty(), onChange = { setFieldValue(vals, fk, it) }, label = lbl, optional = !f.wb("required"))
            "enquiry", "person", "vendor", "order" -> {
                Text(lbl, color = WK_MUTED, fontSize = 12.sp)
                if (picks[fk] == null) Text("Loading…", color = WK_MUTED, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { pairChips(picks[fk], vals, fk) }
            }
            "lines" -> {
                Text(lbl, color = WK_MUTED, fontSize = 12.sp)
                (0..2).forEach { i ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(vals["$fk.item.$i"].orEmpty(), { setItemField(vals, fk, i, it) },
                            label = { labelText("Item") }, singleLine = true, modifier = Modifier.weight(2f))
                        OutlinedTextField(vals["$fk.qty.$i"].orEmpty(), { setQtyField(vals, fk, i, it) },
                            label = { labelText("Qty") }, singleLine = true, modifier = Modifier.weight(1f))
                    }
                }
            }
            else -> OutlinedTextField(vals[fk].orEmpty(), { setFieldValue(vals, fk, it) },
                label = { labelText(lbl) }, singleLine = f.ws("type") == "num", modifier = Modifier.fillMaxWidth())
        }
    }
    // An assign without fields asks for the person.
    if (fields.isEmpty() && people.value.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { personChips(people, person) }
    }
}

/**
 * The action buttons of a record with what they need around them: the reason a disabled action
 * gives (and a link to its rule), the prompt an action asks, the payment draft a reply carries for
 * review, and the error of the last send. [onDone] runs after an action went through.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HopActionRow(token: String, actions: List<JsonObject>, extra: Map<String, Any?>, onDone: (JsonObject?) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val why = remember { mutableStateOf("") }
    val whyLink = remember { mutableStateOf<String?>(null) }
    val ask = remember { mutableStateOf<Ask?>(null) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf<Triple<JsonObject, JsonObject, String>?>(null) }
    // Values that are not known yet (null) are left out of every send.
    val sendExtra: Map<String, Any> = extra.filterValues { it != null }.mapValues { it.value!! }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        hopActionButtons(actions, scope, sendExtra, token, ctx, onDone, why, whyLink, ask, busy, err, draft)
    }
    if (why.value.isNotBlank()) Row(verticalAlignment = Alignment.CenterVertically) {
        Text(why.value, color = WK_MUTED, fontSize = 12.sp, modifier = Modifier.weight(1f))
        whyLink.value?.let { s -> TextButton(onClick = { navigateToRule(s) }) { Text("Open rule") } }
    }
    err.value?.let { Text(it, color = WK_RED, fontSize = 12.sp) }
    ask.value?.let { q ->
        AskWindow(token, q.a, onClose = { dismissAsk(ask) }, onSend = { body ->
            submitAsk(q.a, ask, scope, busy, err, sendExtra, token, ctx, onDone, draft, body)
        })
    }
    draft.value?.let { (a, d, path) ->
        val type = d.wl("txn_type")?.toInt() ?: 0
        val money = type == 3 || type == 4
        val docName = when (type) {
            1 -> "Sale invoice"; 2 -> "Purchase bill"; 3 -> "Payment-In"
            4 -> "Payment-Out"; 66 -> "Purchase order"; else -> "document"
        }
        val accounts = remember(d) { mutableStateOf<List<JsonObject>>(emptyList()) }
        val acc = remember(d) { mutableStateOf<Long?>(null) }
        val dErr = remember(d) { mutableStateOf<String?>(null) }
        val dBusy = remember(d) { mutableStateOf(false) }
        if (money) LaunchedEffect(d) {
            runCatching { HopJsonApi.get(token, "/api/v1/hop/bank-accounts").asJsonObject.wlist("accounts") }
                .onSuccess { accounts.value = it }.onFailure { dErr.value = it.message }
        }
        AlertDialog(
            onDismissRequest = { dismissDraft(draft) },
            title = { Text(docName, fontWeight = FontWeight.Bold) },
            text = { DraftWindowText(d, money, docName, accounts, acc, dErr) },
            confirmButton = {
                DraftWindowConfirm(money, scope, d, token, a.ws("key"), path,
                    { finishDraftSaved(ctx, a, onDone, draft) }, dBusy, acc, dErr)
            },
            dismissButton = { DraftWindowDismiss { dismissDraft(draft) } },
        )
    }
}
