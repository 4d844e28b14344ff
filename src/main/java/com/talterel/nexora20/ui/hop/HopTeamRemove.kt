package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import java.util.UUID

/** Remove a team member: a preview of what moves, one stand-in picked for everything, a
 *  reason box when something is still open, and the access revoke. */
@Composable
fun HopRemoveFromTeamDialog(token: String, uid: Long, name: String, onClose: () -> Unit, onDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var toUser by remember { mutableStateOf<Long?>(null) }
    var override by remember { mutableStateOf("") }

    // Keyed on uid, so a different member reloads the preview. If the load fails, detail stays
    // null, which hides "Loading…" and keeps Remove disabled.
    LaunchedEffect(uid) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/work/team/$uid/leaving").asJsonObject }
            .onSuccess { detail = it }.onFailure { err = it.message }
    }

    Dialog(
        onDismissRequest = { if (!busy) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).heightIn(max = 760.dp), shape = RoundedCornerShape(24.dp), color = Color.White) {
            Column(Modifier) {
                Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Remove $name", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    HopNoteMiniButton()
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close") }
                }
                HorizontalDivider()

                // Actions pinned outside the scroll so they can never be pushed off-screen.
                // Remove stays disabled until the check is satisfied; Cancel always backs out.
                val remLoaded = detail
                // A missing or non-array "blockers" counts as no blockers, so no reason is
                // demanded.
                val remBlockers = remLoaded?.get("blockers")?.takeIf { it.isJsonArray }?.asJsonArray
                val remHasBlockers = remBlockers != null && remBlockers.size() > 0
                val remSatisfied = remLoaded != null && !wb(remLoaded, "already_removed") &&
                    (!wb(remLoaded, "stand_in_required") || toUser != null) &&
                    (!remHasBlockers || override.isNotBlank())
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onClose) { Text("Cancel") }
                    Button(
                        onClick = {
                            busy = true; err = null
                            scope.launch {
                                runCatching {
                                    HopJsonApi.post(
                                        token, "/api/v1/hop/work/team/$uid/remove",
                                        mapOf("to_user_id" to toUser, "override_reason" to override.trim().ifBlank { null }, "operation_key" to UUID.randomUUID().toString())
                                    )
                                }
                                    .onSuccess { onDone("$name removed — access off, login blocked") }
                                    .onFailure { err = it.message }
                                // This runs after both success and failure, so the button comes
                                // back after an error and the message shows above the preview.
                                busy = false
                            }
                        },
                        enabled = !busy && remSatisfied,
                        colors = ButtonDefaults.buttonColors(containerColor = WK_RED),
                    ) { Text("Remove") }
                }

                Column(
                    Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    err?.let { Text(it, color = WK_RED) }
                    val d = detail
                    if (d == null) {
                        if (err == null) Text("Loading…", color = WK_MUTED)
                    } else if (wb(d, "already_removed")) {
                        Text("$name is already removed from the team.", color = WK_MUTED)
                    } else {
                        Text("His login and all his history stay; he can't sign in any more and his phone drops its saved data.", color = WK_MUTED, fontSize = 12.sp)
                        // What moves to the stand-in.
                        val moves = d.getAsJsonObject("moves")
                        Text("Moves to the person you pick", color = WK_INK, fontWeight = FontWeight.SemiBold)
                        MOVE_LABEL.forEach { (key, label) ->
                            val n = moves?.getAsJsonArray(key)?.size() ?: 0
                            if (n > 0) Text("• $label: $n", color = WK_INK)
                        }
                        if (!wb(d, "needs_handover")) {
                            Text("Nothing open — nothing to hand over.", color = WK_MUTED)
                        } else {
                            // One stand-in for everything.
                            Text(if (wb(d, "stand_in_required")) "Who takes it over" else "Who takes his customers (none = Unassigned)", color = WK_MUTED, fontSize = 12.sp)
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                wlist(d, "people").forEach { p ->
                                    val id = wl(p, "user_id")
                                    FilterChip(selected = toUser == id, onClick = { toUser = if (toUser == id) null else id }, label = { Text(ws(p, "name")) })
                                }
                            }
                        }
                        // What stays with him.
                        val stays = d.getAsJsonObject("stays")
                        val ordersBrought = stays?.getAsJsonArray("orders_brought")?.size() ?: 0
                        val feesPending = stays?.getAsJsonArray("fees_pending")?.size() ?: 0
                        // The line shows only when at least one order or fee stays. For example, 2
                        // orders and 0 fees still shows it.
                        if (ordersBrought + feesPending > 0) Text("Stays with him: $ordersBrought order(s) brought, $feesPending fee(s) pending — credit and commission never move.", color = WK_MUTED, fontSize = 12.sp)
                        // Reason — only when he's still with something (zero blockers never demands it).
                        val blockers = d.get("blockers")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
                        if (blockers.isNotEmpty()) {
                            Text("Still with him", color = WK_AMBER, fontWeight = FontWeight.SemiBold)
                            blockers.forEach { Text("⚠ $it", color = WK_AMBER, fontSize = 13.sp) }
                            // Input is cut to 300 characters, so a longer paste is truncated
                            // rather than refused.
                            OutlinedTextField(override, { override = it.take(300) }, label = { Text("Reason for removing (required)") }, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}

/**
 * The list order is the display order. Only these keys are read from "moves", and any other key
 * the server sends is not shown.
 */
private val MOVE_LABEL = listOf("tasks" to "Tasks", "enquiries" to "Enquiries", "stock_holds" to "Stock holds", "approvals_waiting" to "Approvals waiting on him", "customers" to "Customers he owns")
