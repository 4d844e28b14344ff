package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.util.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AdminTeamAccessPane() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val scheme = MaterialTheme.colorScheme
    // The token is read once and kept across recompositions. When it is null, nothing loads and
    // every action button returns without doing anything.
    val token = remember { NexoraAppGraph.tokenManager(ctx).peekAccessToken() }
    var members by remember { mutableStateOf<List<JsonObject>?>(null) }
    var requests by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // This is a counter whose only job is to change. Each increment restarts the effect below,
    // which fetches members and login requests again.
    var reload by remember { mutableStateOf(0) }
    var openId by remember { mutableStateOf<String?>(null) }
    var resetFor by remember { mutableStateOf<JsonObject?>(null) }

    // The effect is keyed on reload. A new increment cancels any fetch still running and starts a
    // new one.
    LaunchedEffect(reload) {
        // With no token, members stays null and err stays null, so the list area keeps showing
        // "Loading…".
        if (token == null) return@LaunchedEffect
        try {
            val j = HopJsonApi.get(token, "/api/v1/invites/team")
            // On failure, members keeps its previous value, which is null on the first load. Only
            // a successful load clears err.
            members = j.asJsonObject.getAsJsonArray("members").map { it.asJsonObject }
            err = null
        } catch (e: Throwable) {
            err = e.message
        }
        // Login requests are fetched separately so that their failure never sets err or hides the
        // member list.
        try {
            val r = HopJsonApi.get(token, "/api/v1/invites/login-requests")
            requests = r.asJsonObject.getAsJsonArray("requests").map { it.asJsonObject }
        } catch (_: Throwable) {
            // On failure the previous request list stays as it is.
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Team & access", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            "Who can sign in, which screen they get, and what they can do. Tap a person to manage them.",
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurface.copy(alpha = 0.65f),
        )
        msg?.let { m -> Text("✓ $m", style = MaterialTheme.typography.bodySmall, color = Color(0xFF16A34A)) }
        err?.let { e -> Text(e, style = MaterialTheme.typography.bodySmall, color = scheme.error) }

        if (requests.isNotEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = Color(0xFFFEF3C7),
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Waiting for your approval", fontWeight = FontWeight.Bold)
                    Text(
                        "People who asked to sign in before you invited them.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    requests.forEach { r ->
                        val rid = s(r, "id")
                        // This falls back to username only when full_name is empty. A
                        // whitespace-only name is still shown, unlike the ifBlank used for
                        // members.
                        val nm = s(r, "full_name").ifEmpty { s(r, "username") }
                        val em = s(r, "email")
                        Text(nm, fontWeight = FontWeight.SemiBold)
                        if (em.isNotEmpty()) {
                            Text(em, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = {
                                    if (token == null) return@Button
                                    scope.launch {
                                        // Both messages are cleared before each action, so only
                                        // the outcome of the latest action is shown.
                                        msg = null
                                        err = null
                                        try {
                                            withContext(Dispatchers.IO) {
                                                // rid is captured per row, so each button acts on
                                                // the request it is drawn under.
                                                HopJsonApi.patch(token, "/api/v1/invites/login-requests/$rid", JsonObject().apply { addProperty("status", "approved") })
                                            }
                                            msg = "Approved. Try signing in again."
                                            // This refetches both lists, so the request list shows
                                            // whatever the server now returns for the handled
                                            // request.
                                            reload++
                                        } catch (e: Throwable) {
                                            err = e.message
                                        }
                                    }
                                },
                            ) { Text("Approve") }
                            OutlinedButton(
                                onClick = {
                                    if (token == null) return@OutlinedButton
                                    scope.launch {
                                        msg = null
                                        err = null
                                        try {
                                            withContext(Dispatchers.IO) {
                                                HopJsonApi.patch(token, "/api/v1/invites/login-requests/$rid", JsonObject().apply { addProperty("status", "rejected") })
                                            }
                                            msg = "Denied."
                                            reload++
                                        } catch (e: Throwable) {
                                            err = e.message
                                        }
                                    }
                                },
                            ) { Text("Deny") }
                        }
                    }
                }
            }
        }

        val list = members
        if (list == null) {
            // "Loading…" appears only while members is still null and no error is shown. After a
            // failed first load, only the error text is visible.
            if (err == null) Text("Loading…", style = MaterialTheme.typography.bodySmall)
        } else {
            // Zero or one entries both show the "only you" hint. The single entry is taken to be
            // the viewer.
            if (list.size <= 1) {
                Text(
                    "Only you so far. Invite people from Plan & team → Invite.",
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurface.copy(alpha = 0.65f),
                )
            }
            list.forEach { m ->
                val id = s(m, "id")
                val name = s(m, "full_name").ifBlank { s(m, "username") }
                // openId holds one id, so opening one member closes any other.
                val open = openId == id
                // Rows for the owner or the viewer show "Owner" instead of a Manage button.
                val lockedOwner = b(m, "is_owner") || b(m, "is_me")

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = scheme.surface,
                    shadowElevation = 1.dp,
                    border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.45f)),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Column(Modifier.weight(1f)) {
                                // A blank role is passed as null rather than as an empty string.
                                PromotionRoleChip(promotionRole = s(m, "promotion_role").ifBlank { null })
                                Text(name, fontWeight = FontWeight.Bold)
                                val why = s(m, "role_explanation")
                                if (why.isNotEmpty()) {
                                    Text(why, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                                }
                            }
                            if (!lockedOwner) {
                                TextButton(onClick = { openId = if (open) null else id }) {
                                    Text(if (open) "Close" else "Manage")
                                }
                            } else {
                                Text("Owner", style = MaterialTheme.typography.labelMedium, color = Color.Gray)
                            }
                        }
                        // lockedOwner is checked again here, so a locked row never expands even if
                        // openId matches its id.
                        if (open && !lockedOwner) {
                            HorizontalDivider(Modifier.padding(vertical = 8.dp))
                            Text("Direct reports (won't be touched)", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                            // A missing "reports" field is treated as an empty list and shows
                            // "(none)".
                            val reps = m["reports"]?.asJsonArray ?: JsonArray()
                            if (reps.size() == 0) {
                                Text("(none)", style = MaterialTheme.typography.bodySmall)
                            } else {
                                for (i in 0 until reps.size()) {
                                    val r = reps[i].asJsonObject
                                    Text(
                                        "${s(r, "name")} · L${s(r, "level")} ${s(r, "designation")}".trim(),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            HorizontalDivider(Modifier.padding(vertical = 8.dp))
                            OutlinedButton(
                                onClick = {
                                    if (token == null) return@OutlinedButton
                                    scope.launch {
                                        msg = null
                                        err = null
                                        try {
                                            withContext(Dispatchers.IO) {
                                                // Both fields go in one request with null values,
                                                // clearing the role override and the reporting
                                                // target together.
                                                HopJsonApi.patch(
                                                    token,
                                                    "/api/v1/team/$id/promotion-role",
                                                    JsonObject().apply {
                                                        // The cast picks the String overload of addProperty,
                                                        // since a bare null would be ambiguous between
                                                        // overloads.
                                                        addProperty("promotion_role", null as String?)
                                                        addProperty("reports_to_staff_id", null as String?)
                                                    },
                                                )
                                            }
                                            msg = "Restored to automatic (their org chart reporting stays the same)."
                                            reload++
                                        } catch (e: Throwable) {
                                            err = e.message
                                        }
                                    }
                                },
                            ) { Text("Reset to automatic") }
                            Text("Send reporting to (their group's L4)", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                            val opts = m["reports_to_options"]?.asJsonArray ?: JsonArray()
                            if (opts.size() == 0) {
                                Text("No L4 available in their division.", style = MaterialTheme.typography.bodySmall)
                            } else {
                                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    val shown = (0 until opts.size()).map { opts[it].asJsonObject }
                                    shown.forEach { o ->
                                        val oid = s(o, "id")
                                        OutlinedButton(
                                            modifier = Modifier.weight(1f),
                                            onClick = {
                                                if (token == null) return@OutlinedButton
                                                scope.launch {
                                                    msg = null
                                                    err = null
                                                    try {
                                                        withContext(Dispatchers.IO) {
                                                            HopJsonApi.patch(
                                                                token,
                                                                "/api/v1/team/$id/promotion-role",
                                                                JsonObject().apply { addProperty("reports_to_staff_id", oid) },
                                                            )
                                                        }
                                                        msg = "Updated reporting."
                                                        reload++
                                                    } catch (e: Throwable) {
                                                        err = e.message
                                                    }
                                                }
                                            },
                                        ) {
                                            Text(
                                                "${s(o, "full_name")} (L${s(o, "level")} ${s(o, "designation")})",
                                                maxLines = 2,
                                            )
                                        }
                                    }
                                }
                            }
                            HorizontalDivider(Modifier.padding(vertical = 8.dp))
                            OutlinedButton(
                                onClick = {
                                    resetFor = m
                                },
                            ) { Text("Set / reset password") }
                        }
                    }
                }
            }

            // Refresh clears msg but not err. err clears only when the next member load succeeds
            // or another action starts.
            TextButton(
                onClick = {
                    reload++
                    msg = null
                },
                modifier = Modifier.align(Alignment.End),
            ) {
                Text("Refresh")
            }
        }
    }

    // pw and pw2 are remembered inside this block. They are dropped when resetFor becomes null, so
    // each opening starts with empty fields.
    resetFor?.let { user ->
        var pw by remember { mutableStateOf("") }
        var pw2 by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { resetFor = null },
            title = { Text("Set password for ${s(user, "full_name")}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The 8-character minimum stated here is the same one checked on confirm.
                    Text("Min 8 characters. Use a value you'll tell them securely.", style = MaterialTheme.typography.bodySmall)
                    ComposeOutlinedTextField(
                        value = pw,
                        onValueChange = { pw = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("New password") },
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    ComposeOutlinedTextField(
                        value = pw2,
                        onValueChange = { pw2 = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Confirm") },
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (pw != pw2 || pw.length < 8) {
                            // A mismatch, or fewer than 8 characters by String.length (so
                            // "abcdefg" fails), sets err. err is drawn in the pane's column, not
                            // inside the dialog.
                            err = "Passwords must match and be 8+ characters."
                        } else {
                            if (token == null) return@TextButton
                            // uid is read before launching, so the request targets the member the
                            // dialog was opened for.
                            val uid = s(user, "id")
                            scope.launch {
                                msg = null
                                err = null
                                try {
                                    withContext(Dispatchers.IO) {
                                        HopJsonApi.patch(
                                            token,
                                            "/api/v1/team/$uid/password",
                                            JsonObject().apply { addProperty("new_password", pw) },
                                        )
                                    }
                                    msg = "Password set. They can sign in with the new password."
                                    // The dialog closes only on success. On failure it stays open
                                    // with the typed values kept.
                                    resetFor = null
                                    // This reloads the list after the password change, matching
                                    // the other actions.
                                    reload++
                                } catch (e: Throwable) {
                                    err = e.message
                                }
                            }
                        }
                    },
                ) { Text("Set password") }
            },
            dismissButton = {
                TextButton(onClick = { resetFor = null }) { Text("Cancel") }
            },
        )
    }
}
