package com.talterel.nexora20.ui.hop

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.HopFirm
import com.talterel.nexora20.ui.lock.AppLock
import com.talterel.nexora20.ui.update.ActiveUi
import com.talterel.nexora20.ui.util.AlertDialog
import com.talterel.nexora20.ui.util.GstinAutoFill
import com.talterel.nexora20.ui.util.NxNoteKind
import com.talterel.nexora20.ui.util.NxSoftNote
import com.talterel.nexora20.ui.util.MenuScrollStop
import kotlinx.coroutines.launch

/**
 * Firm switcher: a compact dropdown over the user's firms (main + added).
 * Choosing one sets the firm for the following /hop calls; owners can also add
 * a firm or move an added firm to the other UI. Shows nothing without a token.
 */
@Composable
fun HopFirmSwitcher() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without a token this returns before any state is created, so nothing renders and nothing
    // loads.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    var firms by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var open by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }
    // Move-to-the-other-UI target (owner only). null = no dialog open.
    var moving by remember { mutableStateOf<JsonObject?>(null) }

    // The other UI from the one the user is on; unset counts as business.
    val myUi = ActiveUi.current.ifBlank { "business" }
    // Any value other than "distributor" counts as business, so the target is always the opposite
    // one.
    val otherUi = if (myUi == "distributor") "business" else "distributor"
    val otherLabel = if (otherUi == "distributor") "Distributor UI" else "Business UI"

    // Load (and re-load after a change) the firm list, and follow the server's
    // active firm when it differs from the locally chosen one.
    LaunchedEffect(reload) {
        // Runs before the request because the comparison below reads HopFirm.current.
        HopFirm.load(ctx)
        // Any failure is ignored and the list keeps its previous value, which is empty on first
        // load, so the button then shows "(+ firm)".
        runCatching { HopJsonApi.get(token, "/api/v1/hop/firms").asJsonObject }
            .onSuccess { obj ->
                firms = obj.getAsJsonArray("firms").map { it.asJsonObject }
                val active = obj.get("active")?.asString ?: ""
                // An empty server value equals a blank local choice, so no change is made in that
                // case.
                if (active != HopFirm.current) {
                    val a = firms.firstOrNull { it.get("firm_ws").asString == active }
                    val main = a?.get("is_main")?.asInt == 1
                    // The main firm is stored as an empty id. If the server's active firm is not
                    // in the list, it is stored by id with an empty name.
                    HopFirm.choose(ctx, if (main) "" else active, a?.get("name")?.asString ?: "")
                }
            }
    }

    // Name of the active firm; falls back to the stored name, then "Main firm".
    val active = firms.firstOrNull {
        val ws = it.get("firm_ws").asString
        // A blank current choice means the main firm.
        val main = HopFirm.current.isBlank() && it.get("is_main").asInt == 1
        main || ws == HopFirm.current
    }
    val title = active?.get("name")?.asString ?: HopFirm.currentName.ifBlank { "Main firm" }

    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text("🏢 " + title + if (firms.size > 1) "  ▾" else "  (+ firm)")
        }
        DropdownMenu(
            expanded = open, onDismissRequest = { open = false },
            modifier = Modifier.nestedScroll(MenuScrollStop),
        ) {
            for (f in firms) {
                DropdownMenuItem(
                    text = { Text(f.get("name").asString + if (f.get("is_main").asInt == 1) " (main)" else "") },
                    onClick = { open = false; switchTo(ctx, f) },
                )
            }
            if (HopPerms.owner.value) {
                DropdownMenuItem(
                    text = { Text("+ Add other firm") },
                    onClick = { open = false; adding = true },
                )
            }
            // Move an added (non-main) firm to the OTHER UI — owner only.
            if (HopPerms.owner.value) {
                // The main firm is never offered for a move.
                for (f in firms.filter { it.get("is_main").asInt != 1 }) {
                    DropdownMenuItem(
                        text = {
                            Text("Move “${f.get("name").asString}” to $otherLabel…",
                                style = MaterialTheme.typography.bodySmall)
                        },
                        onClick = { open = false; moving = f },
                    )
                }
            }
        }
    }

    // Confirm moving an added firm to the other UI.
    moving?.let { firm ->
        var moveErr by remember { mutableStateOf<String?>(null) }
        // Keeps only the first 10 characters. An absent or JSON-null value leaves out the "(made
        // …)" text.
        val since = firm.get("created_at")?.takeIf { !it.isJsonNull }?.asString?.take(10)
        AlertDialog(
            onDismissRequest = { moving = null },
            title = { Text("Move to $otherLabel?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "“${firm.get("name").asString}”" +
                            (if (since != null) " (made $since)" else "") +
                            " will show only in the $otherLabel, with all its bills, parties, items and " +
                            "notes. It will not show here any more. Nothing inside the firm is changed.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    moveErr?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // Only move when both UIs are available on this login.
                        val forUiType = runCatching {
                            val r = HopJsonApi.get(token, "/api/v1/hop/auth/setup-ui/me").asJsonObject
                            // Both flags must be exactly true. A missing flag, a false flag or a
                            // failed request all give null and block the move.
                            if (r.get("business_pro")?.asBoolean == true && r.get("distributor")?.asBoolean == true) otherUi else null
                        }.getOrNull()
                        if (forUiType == null) {
                            moveErr = "Both the Business and Distributor UI are not on this login, so a firm cannot be moved between them."
                            return@launch
                        }
                        val res = runCatching {
                            HopJsonApi.post(token, "/api/v1/hop/firm/move", JsonObject().apply {
                                addProperty("firm_ws_id", firm.get("firm_ws").asString)
                                addProperty("for_ui_type", forUiType)
                            }).asJsonObject
                        }.getOrElse { moveErr = "Couldn't move: ${it.message}"; return@launch }
                        // Only an explicit success=false counts as a failure. A reply without that
                        // field is treated as moved.
                        val err = if (res.get("success")?.asBoolean == false)
                            "Couldn't move: " + (res.get("message")?.asString
                                ?: "this firm could not be moved (it may not be on your plan, or you don't have permission)")
                        else null
                        if (err != null) { moveErr = err; return@launch }
                        // The dialog is closed before switching because switchTo may restart the
                        // activity.
                        moving = null
                        switchTo(ctx, firm)
                        reload++
                    }
                }) { Text("Move") }
            },
            dismissButton = { TextButton(onClick = { moving = null }) { Text("Cancel") } },
        )
    }

    if (adding) {
        // These are remembered inside the if block, so they reset to empty each time the dialog
        // opens.
        var name by remember { mutableStateOf("") }
        var gstin by remember { mutableStateOf("") }
        var err by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text("Add other firm") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("A separate company with its own parties, items, bills, bank, GST and numbering.",
                        style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(value = name, onValueChange = { name = it },
                        label = { Text("Firm / company name *") }, singleLine = true)
                    OutlinedTextField(value = gstin,
                        onValueChange = { gstin = it.uppercase().take(15) },
                        label = { Text("GSTIN (optional)") }, singleLine = true)
                    // Auto-fill an empty name from the GSTIN lookup.
                    GstinAutoFill(gstin) { n, _ -> if (name.isBlank() && n != null) name = n }
                    err?.let { NxSoftNote(it, NxNoteKind.WARN) }
                }
            },
            confirmButton = {
                Button(enabled = name.isNotBlank(), onClick = {
                    scope.launch {
                        val res = runCatching {
                            HopJsonApi.post(token, "/api/v1/hop/firm/add", JsonObject().apply {
                                addProperty("printName", name.trim())
                                // Left out entirely when blank, so the firm is created without a
                                // GSTIN.
                                if (gstin.isNotBlank()) addProperty("GSTINNo", gstin.trim().uppercase())
                            }).asJsonObject
                        }.getOrElse { err = "Couldn't add: ${it.message}"; return@launch }
                        // Close only once it's actually saved; otherwise leave the
                        // dialog open with the error.
                        if (res.fid() != null) {
                            adding = false
                            reload++
                        } else {
                            err = "Couldn't add: " + (res.get("message")?.asString
                                ?: "how many firm of account can use is already set in your plan")
                        }
                    }
                }) { Text("Save & switch") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } },
        )
    }
}

/** Switch the active scope to [f], skip re-lock, and re-mount so it takes hold. */
internal fun switchTo(ctx: Context, f: JsonObject) {
    val ws = f.get("firm_ws").asString
    val main = f.get("is_main").asInt == 1
    // The main firm is stored as an empty id, matching the blank-current check in the title
    // lookup.
    HopFirm.choose(ctx, if (main) "" else ws, f.get("name").asString)
    AppLock.skipNextLock() // scope switch must NOT re-lock
    // Remember which UI the switch was made from.
    HopFirmSwitchBack.ui = ActiveUi.current
    (ctx as? Activity)?.let {
        // NEW_TASK with CLEAR_TASK drops every activity in the task and starts a fresh instance of
        // this same activity class, so all remembered state, including this switcher, is rebuilt
        // under the new firm.
        it.startActivity(Intent(it, it.javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        it.finish()
    }
}

/** The id of the firm a firm call answered with; null when it made none. */
private fun JsonObject.fid(): String? =
    (get("firm_ws") ?: get("id"))?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
