package com.talterel.nexora20.ui.hop

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.theme.NxSpace
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import java.time.LocalDate

/**
 * The approvals inbox. A request id put into HopWorkNav.openApproval opens that request directly.
 */
@Composable
fun HopApprovalsScreen() {
    val ctx = LocalContext.current
    // Without an access token the screen renders nothing at all.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    var box by remember { mutableStateOf("waiting") }
    var kind by remember { mutableStateOf("") }
    var q by remember { mutableStateOf("") }
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    // HopWorkNav.openApproval is shared state that other screens can set to a request id to open
    // it here.
    val asked = HopWorkNav.openApproval
    var open by remember { mutableStateOf<Long?>(null) }
    // Keyed on the shared value. The id is copied into local state and the shared value is
    // cleared, so each request opens only once and does not reopen on recomposition.
    LaunchedEffect(asked.value) {
        asked.value?.let { open = it; HopWorkNav.openApproval.value = null }
    }
    // While a request is open, Back closes it instead of leaving the screen.
    BackHandler(open != null) { open = null }
    // Refetches whenever the box, kind or search text changes, or a decision bumps reload. Each
    // keystroke in the search restarts the effect, which cancels the request still in flight. Only
    // q is URL-encoded, and at most 200 rows are asked for.
    LaunchedEffect(reload, box, kind, q) {
        runCatching {
            HopJsonApi.get(token,
                "/api/v1/hop/work/approvals?box=$box&per_page=200" +
                (if (kind.isNotBlank()) "&kind=$kind" else "") +
                (if (q.isNotBlank()) "&q=${URLEncoder.encode(q, "UTF-8")}" else "")).asJsonObject
        }.onSuccess { data = it; err = null }.onFailure { if (it !is CancellationException) { data = null; err = it.message } }
    }
    val d = data
    // The "All" box is offered only when the server reports can_approve for this user.
    val canApprove = d?.let { wb(it, "can_approve") } == true
    val boxes = listOf("waiting" to "Waiting for me", "mine" to "My requests",
                       "decided" to "Decided") +
        if (canApprove) listOf("all" to "All") else emptyList()
    val kinds = d?.getAsJsonObject("kinds")?.entrySet()
        ?.map { it.key to it.value.asString } ?: emptyList()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(horizontal = NxSpace.screen)
        .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Every request that needs a yes — discounts, orders, credit, " +
            "supplier payments, closures, handovers, rules.",
            color = WK_MUTED, fontSize = 12.sp)
        Row(Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            boxes.forEach { (k, l) ->
                FilterChip(selected = box == k, onClick = { box = k },
                    label = { Text(l) })
            }
        }
        OutlinedTextField(q, { q = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Search") },
            singleLine = true)
        Row(Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = kind.isBlank(), onClick = { kind = "" },
                label = { Text("All") })
            // Tapping the selected kind chip again clears the filter back to "All".
            kinds.forEach { (k, l) ->
                FilterChip(selected = kind == k, onClick = {
                    kind = if (kind == k) "" else k
                }, label = { Text(l) })
            }
        }
        err?.let { Text(it, color = WK_RED, fontSize = 13.sp) }
        val rows = data?.let { wlist(it, "rows") }
        when {
            // While rows are null, an error replaces the loading text rather than showing both.
            rows == null -> if (err == null) Text("Loading…", color = WK_MUTED)
            rows.isEmpty() -> Text(
                if (box == "waiting") "No requests waiting." else "Nothing here.",
                color = WK_MUTED)
            else -> Unit
        }
        rows?.forEach { a ->
            ApprovalRow(a) { open = wl(a, "id") }
        }
    }
    open?.let { id ->
        ApprovalSheet(token, id, onClose = { open = null }, onChanged = { reload += 1 })
    }
}

/**
 * Hours since the request was made. For example, 0.4 gives "just now", 5.7 gives "5 h" and 50
 * gives "2 d" (50 / 24 is truncated to 2).
 */
private fun age(h: Double) = when {
    h < 1 -> "just now"; h < 24 -> "${h.toInt()} h"
    else -> "${(h / 24).toInt()} d"
}

@Composable
private fun ApprovalRow(a: JsonObject, onOpen: () -> Unit) {
    // Pending requests whose deadline (ISO date) is before today are shown as late
    val late = ws(a, "deadline").isNotBlank() &&
        ws(a, "deadline") < LocalDate.now().toString() && ws(a, "status") == "pending"
    WkCard(Modifier.clickable(onClick = onOpen),
        if (late) WK_RED.copy(alpha = .5f) else WK_LINE) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ws(a, "kind_label"), color = WK_NAVY, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(statusLabel(ws(a, "status")), color = statusColor(ws(a, "status")),
                fontSize = 11.sp)
        }
        Text(ws(a, "title"), color = WK_INK, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Row {
            Text("By ${ws(a, "requested_name")} · " +
                age(wd(a, "age_hours")),
                color = WK_MUTED, fontSize = 12.sp, modifier = Modifier.weight(1f))
            if (wd(a, "amount") > 0)
                Text(wkInr(wd(a, "amount")),
                    fontWeight = FontWeight.Bold, color = WK_INK)
        }
        if (late) Text("Past the deadline ${wkDate(ws(a, "deadline"))}",
            color = WK_RED, fontSize = 12.sp)
        if (wb(a, "self_approved"))
            Text("Self-approved", color = WK_AMBER, fontSize = 11.sp)
        if (wb(a, "source_changed"))
            Text("The record changed after this request",
                color = WK_AMBER, fontSize = 11.sp)
    }
}

/**
 * Unknown statuses are shown as the raw server value.
 */
private fun statusLabel(s: String): String = when (s) {
    "pending" -> "Waiting"; "rejected" -> "Rejected"
    "returned" -> "Question asked"; "stale" -> "Stale"
    "withdrawn" -> "Withdrawn"; "approved" -> "Approved"
    else -> s
}

/**
 * Any status not listed, including "pending" and "withdrawn", is shown muted.
 */
private fun statusColor(s: String): Color = when (s) {
    "rejected", "stale" -> WK_RED
    "returned" -> WK_AMBER
    "approved" -> WK_GREEN
    else -> WK_MUTED
}

@Composable
private fun ApprovalSheet(token: String, id: Long, onClose: () -> Unit,
                          onChanged: () -> Unit) {
    var a by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    // Reloads only when reload changes, after an action in this sheet. The id is not a key.
    LaunchedEffect(reload) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/work/approvals/$id").asJsonObject }
            .onSuccess { a = it; err = null }.onFailure { err = it.message }
    }
    // Turning off the platform width lets the dialog span nearly the full screen, less 8 dp on
    // each side.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(
        usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().padding(horizontal = 8.dp).heightIn(max = 760.dp),
            shape = RoundedCornerShape(24.dp), color = Color.White) {
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp,
                    end = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Request", fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f))
                    HopNoteMiniButton()
                    IconButton(onClose) { Icon(Icons.Default.Close, contentDescription = "Close") }
                }
                HorizontalDivider()
                // weight(1f) under the capped height keeps the header fixed while only the body
                // scrolls.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    err?.let { Text(it, color = WK_RED) }
                    // Until the request loads, return@Column skips the rest of the body.
                    val x = a ?: run {
                        if (err == null) Text("Loading…", color = WK_MUTED); return@Column
                    }
                    Text(ws(x, "kind_label"), color = WK_NAVY, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold)
                    Text(ws(x, "title"), color = WK_INK, fontSize = 17.sp,
                        fontWeight = FontWeight.Bold)
                    Text(statusLabel(ws(x, "status")), color = statusColor(ws(x, "status")))
                    if (ws(x, "status") == "stale")
                        Text("The record changed after this request — ask for a new one.",
                            color = WK_RED, fontSize = 13.sp)
                    if (wd(x, "amount") > 0)
                        Text(wkInr(wd(x, "amount")), fontWeight = FontWeight.ExtraBold,
                            color = WK_INK, fontSize = 20.sp)
                    if (ws(x, "source_label").isNotBlank())
                        Text(ws(x, "source_label"), color = WK_INK)
                    HopOpenLinked(ws(x, "source_type"), wl(x, "source_id"))
                    (x["impact"] as? JsonObject)?.let { imp ->
                        imp.entrySet().forEach { (k, v) ->
                            val s = when {
                                v.isJsonPrimitive -> v.asString
                                // Array elements are stringified and their quotes trimmed. For
                                // example, ["a","b"] becomes "a, b".
                                v.isJsonArray -> v.asJsonArray.joinToString { it.toString().trim('"') }
                                else -> v.toString()
                            }
                            // A JSON null reaches the else branch as the text "null", so it is
                            // filtered out here along with blank values.
                            if (s.isNotBlank() && s != "null") {
                                // For example, the key "due_date" becomes the label "Due date".
                                val label = k.replace('_', ' ').replaceFirstChar { it.uppercase() }
                                Text("$label: $s", color = WK_INK, fontSize = 13.sp)
                            }
                        }
                    }
                    if (ws(x, "note").isNotBlank())
                        Text("Note: ${ws(x, "note")}", color = WK_INK, fontSize = 13.sp)
                    Text("Asked by ${ws(x, "requested_name")}" +
                        (if (ws(x, "approver_name").isNotBlank())
                            " · for ${ws(x, "approver_name")}" else "") +
                        (if (ws(x, "deadline").isNotBlank())
                            " · decide by ${wkDate(ws(x, "deadline"))}" else ""),
                        color = WK_MUTED, fontSize = 12.sp)
                    if (ws(x, "reason").isNotBlank())
                        Text("Reason: ${ws(x, "reason")}",
                            color = WK_INK, fontSize = 13.sp)
                    val actions = wlist(x, "actions")
                    // The revision loaded with this request is passed with the actions. After an
                    // action, both the inbox list and this sheet reload.
                    HopActionRow(token, actions,
                        mapOf("expected_revision" to wl(x, "revision"))) { onChanged(); reload += 1 }
                    Text("History", fontWeight = FontWeight.Bold, color = WK_INK,
                        modifier = Modifier.padding(top = 6.dp))
                    wlist(x, "steps").forEach { s ->
                        Text("${wkDate(ws(s, "at"))} · ${ws(s, "action")} · " +
                            "${ws(s, "by_name")}" +
                            if (ws(s, "note").isNotBlank())
                                " — ${ws(s, "note")}" else "",
                            color = WK_MUTED, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
