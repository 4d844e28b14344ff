package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.hop.hopSendJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextField as ComposeOutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.google.gson.JsonArray
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.IconButton
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.UpdateUserRoleRequest

// Role key to the label of the UI that role gets.
internal val ROLE_UI: Map<String, String> = mapOf(
    "sales_executive" to "Executive UI",
    "hop_admin" to "Business UI",
    "distributor" to "Distributor UI",
    "retailer" to "Retailer UI",
    "admin" to "Admin",
)

// Lenient JSON field readers: a missing, null or non-primitive field
// yields the default value.
private fun JsonObject.s(k: String): String =
    (get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString) ?: ""
/**
 * A primitive that is not a boolean is read from its string form, so only "true" gives true.
 */
private fun JsonObject.b(k: String): Boolean =
    (get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asBoolean) ?: false

@Composable
private fun Pill(text: String, bg: Color, fg: Color) {
    // RoundedCornerShape(50) is 50 percent, which gives fully rounded ends.
    Surface(shape = RoundedCornerShape(50), color = bg) {
        Text(
            text,
            color = fg,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
        )
    }
}

private fun seen(iso: String): String {
    // A blank value means the user has never signed in.
    if (iso.isBlank()) return "not signed in yet"
    // Any string neither parser accepts shows "—" instead of throwing.
    return runCatching {
        // accept either ISO-8601 OffsetDateTime ("...+00:00" / "...Z") or
        // a naive "yyyy-MM-dd HH:mm:ss", which is read as UTC
        val ms = runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
            ?: run {
                // Cuts a naive timestamp to "yyyy-MM-ddTHH:mm:ss" (19 chars), dropping any
                // fractional seconds or trailing text, and swaps the space for "T" so
                // LocalDateTime can parse it.
                val nl = LocalDateTime.parse(iso.replace(" ", "T").take(19))
                nl.toInstant(ZoneOffset.UTC).toEpochMilli()
            }
        // Whole minutes, truncated. A timestamp in the future gives a negative count and shows as
        // "just now".
        val mins = (System.currentTimeMillis() - ms) / 60_000
        when {
            mins < 2 -> "signed in just now"
            mins < 60 -> "signed in $mins min ago"
            // Integer division: 150 min shows "2 h ago", and 3000 min falls to the next branch as
            // "2 days ago".
            mins < 1_440 -> "signed in ${mins / 60} h ago"
            else -> "signed in ${mins / 1_440} days ago"
        }
    }.getOrElse { "—" }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DeleteAccountDialog(
    name: String,
    lastSeen: String,
    loading: Boolean,
    blocker: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // A non-null blocker only disables the confirm button. Cancel still works.
    val blocked = blocker != null
    // While a delete is loading, back press, outside taps and Cancel are all ignored, so the
    // dialog stays open until the request ends.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = !loading, dismissOnBackPress = !loading),
        title = { Text("Delete $name’s account?", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Are you sure you want to permanently delete ${name}'s account?", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "This is destructive and can't be undone. Their sign-in is removed from the app; "
                        + "their account record (their sales & retains history) is kept for reporting.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text("Last signed in: $lastSeen", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (blocker != null) {
                    Text("Can't delete: $blocker", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = !loading && !blocked,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                )
            ) {
                // The spinner is added before the label, which stays, so the button keeps its text
                // while loading.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text("Delete account")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !loading) { Text("Cancel") } }
    )
}

// Small state getters and setters for the pane's delegated state, plus the
// helper that posts a request in a coroutine and updates message, error and
// reload state from the outcome.

private var MutableState<List<JsonObject>>.members: List<JsonObject>
    get() = value
    set(v) { value = v }

private var MutableState<List<JsonObject>>.requests: List<JsonObject>
    get() = value
    set(v) { value = v }

private var MutableState<String?>.err: String?
    get() = value
    set(v) { value = v }

private var MutableState<String>.msg: String
    get() = value
    set(v) { value = v }

/**
 * Each successful action adds one, so every success gives a new value.
 */
private var MutableState<Int>.reload: Int
    get() = value
    set(v) { value = v }

private var MutableState<String>.open: String
    get() = value
    set(v) { value = v }

private var MutableState<JsonObject>.resetFor: JsonObject
    get() = value
    set(v) { value = v }

private fun act(token: String?, scope: CoroutineScope, msg: MutableState<String?>,
                err: MutableState<String?>, reload: MutableState<Int>,
                path: String, body: JsonObject, done: String) {
    // Without a token nothing is sent, and message, error and reload stay unchanged.
    if (token == null) return
    scope.launch {
        // A failure sets only the error, which is null if the exception has no message, so an
        // earlier success message stays.
        runCatching { hopSendJson(token, "POST", path, body) }
            .onSuccess { msg.value = done; err.value = null; reload.value = reload.value + 1 }
            .onFailure { err.value = it.message }
    }
}

// act posts the body to the path and reports `done` on success, as AdminTeamAccessPane's local act does.
@Composable
private fun LoginRequestsPanel(
    requests: MutableState<List<JsonObject>>,
    act: (path: String, body: JsonObject, done: String) -> Unit,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The count and the rows below both read requests.value, so replacing the list redraws the
        // header together with the rows. An empty list shows only this header with (0).
        Text("Waiting to sign in (${requests.value.size})", color = Color(0xFF92400E), fontWeight = FontWeight.Bold)
        requests.value.forEach { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the leftover width, which keeps both buttons at the row's end.
                Column(Modifier.weight(1f)) {
                    // A blank full name falls back to the username.
                    Text(r.s("full_name").ifBlank { r.s("username") }, fontWeight = FontWeight.SemiBold)
                    Text(r.s("device_label").ifBlank { "Unknown phone" }, style = MaterialTheme.typography.bodySmall)
                }
                // Decline and Approve post to the same login-request path and differ only in the
                // "approve" flag. Each click builds a new body.
                TextButton(onClick = {
                    act(
                        "/api/v1/invites/login-requests/" + r.s("id"),
                        JsonObject().apply { addProperty("approve", false) },
                        "Sign-in declined",
                    )
                }) { Text("Decline") }
                Button(
                    onClick = {
                        act(
                            "/api/v1/invites/login-requests/" + r.s("id"),
                            JsonObject().apply { addProperty("approve", true) },
                            "Sign-in approved",
                        )
                    },
                ) { Text("Approve") }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun MemberCard(
    m: JsonObject, token: String?, scope: CoroutineScope, reload: MutableState<Int>,
    msg: MutableState<String?>, err: MutableState<String?>, resetFor: MutableState<JsonObject?>,
) {
    // Every endpoint below is built from this id, so a member without one renders no card at all.
    val id  = m.get("id")?.asString ?: return
    // Keyed on id only, so a typed draft survives recompositions and roster reloads for the same
    // member. It is reseeded from the server value only when the card shows a different id.
    val des = remember(id) { mutableStateOf(m.s("designation")) }

    TeamCard {
        // Title + status
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    m.s("full_name").ifBlank { m.s("username") },
                    fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = TP,
                )
                Text(m.s("username"), color = TM, fontSize = 12.sp)
            }
            // The one-time-code badge sits before the status badge, and the spacer only appears
            // with it.
            if (m.b("otp_required")) {
                TeamBadge("1-time code down", WARN, WARNBG)
                Spacer(Modifier.width(6.dp))
            }
            TeamBadge(
                if (m.b("blocked")) "Login off" else "Active",
                if (m.b("blocked")) ERR else SAGE,
                if (m.b("blocked")) ERRBG else SAGEBG,
            )
        }

        // Role picker: tapping a chip moves the member to that front end.
        LabeledSectionHeader("Front end")
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Chip labels come from ROLE_UI. A role missing from that map is shown by its raw key.
            ROLES.forEach { r ->
                val on = m.s("role") == r
                FilterChip(
                    selected = on,
                    onClick  = { changeRole(m, r, token, scope, id, msg, err, reload) },
                    label    = { Text(ROLE_UI[r] ?: r) },
                )
            }
        }

        TeamHr()

        // Designation, capped at 60 characters and saved on its own.
        LabeledSectionHeader("Assigned as")
        OutlinedTextField(
            value = des.value,
            onValueChange = { des.value = it.take(60) },
            label = { Text("Designation (max 60)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            trailingIcon = {
                TextButton(onClick = {
                    act(
                        token,
                        scope,
                        msg,
                        err,
                        reload,
                        "/api/v1/invites/members/$id/designation",
                        JsonObject().apply { addProperty("designation", des.value.trim()) },
                        "Designation saved",
                    )
                }) { Text("Save") }
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = TP, focusedLabelColor = TP, cursorColor = TP, unfocusedBorderColor = BOR,
            ),
        )
        // The counter counts untrimmed text, but Save trims it, so the stored designation can be
        // shorter than this shows.
        TeamDataText("${des.value.length}/60")
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Login access", modifier = Modifier.weight(1f), color = TP, fontSize = 12.sp)
            // This sends the opposite of the blocked value on the card. If the card is stale, the
            // request repeats the server's current state until a reload.
            OutlinedButton(onClick = { updateAccess(id, m, token, scope, msg, err, reload) }) {
                Text(if (m.b("blocked")) "Switch on" else "Switch off")
            }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = { setResetTarget(resetFor, m) }) { Text("Set a new password") }
        }
        TeamHintText("Hard-switch this member's login — off blocks them, on permits them.")

        TeamHr()

        LabeledSectionHeader("Device")
        val device  = m.getAsJsonObject("device")
        // A device object with a blank name still counts as tied for the sign-out button below.
        // Only the wording treats it as no phone.
        val devName = if (device != null) device.s("device") else ""
        Text(if (devName.isBlank()) "Not tied to a phone yet" else "Working on $devName", color = TS, fontSize = 12.sp)

        // Signing the phone out means their next sign-in needs approval.
        if (device != null) {
            TextButton(onClick = { signOutPhone(id, token, scope, msg, err, reload) }) {
                // A blank device name falls back to "their phone".
                Text("Sign out " + (m.getAsJsonObject("device")?.s("device")?.ifBlank { null } ?: "their phone"))
            }
            TeamHintText("Removes their sign-in phone — they sign in again only after confirming they're back.")
        }
    }
}

/** Set a member's role (the front end they're on); reloads the roster. */
private fun changeRole(
    m: JsonObject, r: String, token: String?, scope: CoroutineScope,
    id: String, msg: MutableState<String?>, err: MutableState<String?>, reload: MutableState<Int>,
) {
    // Tapping the chip for the current role sends nothing.
    if (m.s("role") == r) return
    // Without a token, the tap does nothing and shows no error.
    if (token == null) return
    scope.launch {
        try {
            val resp = RetrofitClient.apiService.updateWorkspaceUserRole(
                "Bearer $token", id.toLong(), UpdateUserRoleRequest(r),
            )
            // Bumping reload makes the roster refetch, so the selected chip moves only after the
            // server has accepted the change. On failure the chip stays on the old role.
            if (resp.isSuccessful) {
                msg.value = "Role updated to ${ROLE_UI[r] ?: r}"; reload.value += 1
            } else err.value = "Couldn't change role (HTTP ${resp.code()}) — apex admins only."
        } catch (e: Exception) { err.value = "Change role: ${e.message}" }
    }
}

/** Flip blocked. */
private fun updateAccess(
    id: String, m: JsonObject, token: String?, scope: CoroutineScope,
    msg: MutableState<String?>, err: MutableState<String?>, reload: MutableState<Int>,
) = act(
    token,
    scope,
    msg,
    err,
    reload,
    "/api/v1/invites/members/$id/access",
    JsonObject().apply { addProperty("blocked", !m.b("blocked")) },
    if (m.b("blocked")) "Login switched on" else "Login switched off",
)

/** Point the new-password sheet at this member and open it. */
private fun setResetTarget(resetFor: MutableState<JsonObject?>, m: JsonObject) = run { resetFor.value = m }

/** Sign the member's tied phone out; their next sign-in needs approval. */
private fun signOutPhone(
    id: String,
    token: String?,
    scope: CoroutineScope,
    msg: MutableState<String?>,
    err: MutableState<String?>,
    reload: MutableState<Int>,
) = act(
    token,
    scope,
    msg,
    err,
    reload,
    "/api/v1/invites/members/$id/signout",
    JsonObject(),
    "Phone signed out — next sign-in needs your approval",
)

/** Title of the new-password sheet: the member's full name, else their username. */
@Composable
private fun ResetPasswordTitle(m: JsonObject) {
    // A blank full_name falls back to the username, as on the member card.
    Text("New password for ${m.s("full_name").ifBlank { m.s("username") }}")
}

/** Reload the roster and drop any stale toast. */
private fun refreshMembers(reload: MutableState<Int>, msg: MutableState<String?>) = run { reload.value += 1; msg.value = null }

/** Dismiss the reset sheet. */
private fun clearResetTarget(resetFor: MutableState<JsonObject?>) = run { resetFor.value = null }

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
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    // This is a counter whose only job is to change. Each increment restarts the effect below,
    // which fetches members and login requests again.
    val reloadState = remember { mutableStateOf(0) }
    var reload by reloadState
    var openId by remember { mutableStateOf<String?>(null) }
    val resetForState = remember { mutableStateOf<JsonObject?>(null) }
    var resetFor by resetForState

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
                            MemberCard(m, token, scope, reloadState, msgState, errState, resetForState)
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
                                            modifier = Modifier.fillMaxWidth(),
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
        com.talterel.nexora20.ui.util.AlertDialog(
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

/** Header row of a team member; tapping it toggles the member's details below. */
@Composable
private fun teamMemberRow(
    member: JsonObject,
    id: String,
    name: String,
    err: MutableState<String?>,
    msg: MutableState<String?>,
    resetFor: MutableState<String?>,
    open: MutableState<String?>,
    token: String,
    reload: MutableState<Int>,
    scheme: ColorScheme,
    isOpen: Boolean,
    protectedLogin: Boolean,
    scope: CoroutineScope
) {
    Column {
        // The open state holds a single member id, so opening this row closes any other, and
        // tapping an open row sets it to null.
        Row(
            Modifier.fillMaxWidth()
                .clickable { open.value = if (isOpen) null else id }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.width(42.dp).height(42.dp).background(scheme.primaryContainer, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty name yields an empty string, so the avatar stays blank
                // instead of throwing.
                Text(
                    name.take(1).uppercase(),
                    color = scheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 lets the text take the leftover width, keeping the pill and arrow at the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    fontWeight = FontWeight.SemiBold
                )
                // A known role shows its label and an unknown one shows the raw value. Blank parts
                // are dropped so no stray separator appears, e.g. designation "Manager" with role
                // "retailer" gives "Manager · Retailer UI", and both blank gives an empty line.
                val sub = listOf(
                    member.s("designation"),
                    ROLE_UI[member.s("role")] ?: member.s("role")
                )
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                Text(
                    sub,
                    color = scheme.onSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    seen(member.s("last_active")),
                    color = scheme.onSurface.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            when {
                // Checked in this order so a blocked member shows "Off" even if also owner or the
                // current user; only one pill is ever shown.
                member.b("blocked") ->
                    Pill("Off", Color(0xFFFEE2E2), Color(0xFF991B1B))
                member.b("is_owner") ->
                    Pill("Owner", Color(0xFFDBEAFE), Color(0xFF1E40AF))
                member.b("is_me") ->
                    Pill("You", Color(0xFFDBEAFE), Color(0xFF1E40AF))
                else ->
                    Pill("Active", Color(0xFFDCFCE7), Color(0xFF166534))
            }
            Icon(
                if (isOpen) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.padding(start = 6.dp)
            )
        }
        // The details are composed only while this row is the open one.
        AnimatedVisibility(visible = isOpen) {
            AdminTeamAccessDetails(
                m = member,
                id = id,
                protectedLogin = protectedLogin,
                scope = scope,
                scheme = scheme,
                token = token,
                msg = msg,
                err = err,
                reload = reload,
                resetFor = resetFor
            )
        }
    }
}

// Click handler of a member's header: collapses this member if it is open, otherwise opens it.
private fun toggleOpen(isOpen: Boolean, id: String, open: MutableState<String?>) {
    open.value = if (isOpen) null else id
}

// Expanded details of one team member: contact rows, the designation field,
// the role filter chips and the action buttons.
@Composable
private fun AnimatedVisibilityScope.AdminTeamAccessDetails(
    m: JsonObject,
    id: String,
    protectedLogin: Boolean,
    scope: CoroutineScope,
    scheme: ColorScheme,
    token: String,
    msg: MutableState<String?>,
    err: MutableState<String?>,
    reload: MutableState<Int>,
    resetFor: MutableState<String?>,
) {
    Column(
        Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Blank or missing fields are dropped, so a member with no email or phone shows no empty
        // row.
        val contactRows = listOf(
            "Login" to s(m, "username"),
            "Email" to s(m, "email"),
            "Phone" to s(m, "phone"),
        ).filter { it.second.isNotBlank() }
        contactRows.forEach { (k, v) ->
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    k,
                    Modifier.width(70.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurface.copy(alpha = 0.6f),
                )
                Text(v, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Keyed on the id and the stored designation, so typed text survives recomposition but is
        // replaced when another member is shown or a reload brings a different stored value.
        val designation = remember(id, s(m, "designation")) {
            mutableStateOf(s(m, "designation"))
        }
        OutlinedTextField(
            value = designation.value,
            onValueChange = { designation.value = it },
            label = { Text("Designation (editable)") },
            placeholder = { Text("—") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            trailingIcon = {
                IconButton(
                    onClick = {
                        msg.value = null
                        err.value = null
                        val body = com.google.gson.JsonObject().apply { addProperty("designation", designation.value) }
                        scope.launch {
                            // Each action clears both messages first, so a stale result from an
                            // earlier action never shows next to the new one.
                            adminPatchUser(token, id, body).onSuccess {
                                msg.value = "Saved"
                                // The reload counter only changes on success; a failed request
                                // leaves it and the shown data untouched.
                                reload.value++
                            }.onFailure {
                                // A failure whose message is null leaves err null, so nothing is
                                // shown for it.
                                err.value = it.localizedMessage
                            }
                        }
                    },
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null) }
            },
        )
        // A protected login keeps only the contact rows and the designation field; role, status,
        // password and device controls are all hidden.
        if (!protectedLogin) {
            Text("Screen (UI)", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is selected only on an exact role match, so a member whose role is not in
                // this list shows no chip selected.
                listOf("sales_executive", "hop_admin", "distributor", "retailer").forEach { rl ->
                    FilterChip(
                        selected = s(m, "role") == rl,
                        onClick = {
                            msg.value = null
                            err.value = null
                            val body = com.google.gson.JsonObject().apply { addProperty("role", rl) }
                            scope.launch {
                                adminPatchUser(token, id, body).onSuccess {
                                    // The username comes from the member data captured when this
                                    // was composed, not from the server reply.
                                    msg.value = "Role updated for ${s(m, "username")}"
                                    reload.value++
                                }.onFailure {
                                    err.value = it.localizedMessage
                                }
                            }
                        },
                        label = { Text(rl) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = {
                        msg.value = null
                        err.value = null
                        val body = com.google.gson.JsonObject().apply {
                            // Only an exact "disabled" flips to "active"; any other status,
                            // including a blank or missing one, is sent as "disabled".
                            addProperty("status", if (s(m, "status") == "disabled") "active" else "disabled")
                        }
                        scope.launch {
                            adminPatchUser(token, id, body).onSuccess {
                                msg.value = "Status updated"
                                reload.value++
                            }.onFailure {
                                err.value = it.localizedMessage
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) { Text(if (s(m, "status") == "disabled") "Enable" else "Disable", maxLines = 1) }
                // This only records the username in resetFor; no request is sent from this button.
                OutlinedButton(
                    onClick = {
                        resetFor.value = s(m, "username")
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Reset password", maxLines = 1)
                }
            }
            val device = m.getAsJsonObject("device")
            // A missing "device" object gives null here, so the revoke button appears only for an
            // exactly "approved" device.
            if (device?.let { s(it, "status") } == "approved") {
                TextButton(
                    {
                        msg.value = null
                        err.value = null
                        scope.launch {
                            adminRevokeUserDevice(token, id)
                                .onSuccess {
                                    msg.value = "Approved device reset"
                                    reload.value++
                                }
                                .onFailure {
                                    err.value = it.localizedMessage
                                }
                        }
                    },
                ) {
                    Text("Revoke approved device binding for ${s(m, "username")} (user will register on next app open)")
                }
            }
            Text(
                "Screens they can open: Plan & team → Team.",
                style = MaterialTheme.typography.labelSmall,
                color = scheme.onSurface.copy(alpha = 0.55f),
            )
        }
    }
}

/** Fields for entering and repeating a teammate's new password. */
@Composable
private fun PasswordFields(
    passwordOne: MutableState<String>,
    passwordTwo: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Their phone will be signed out. Tell them the new password; they can " +
                "change it in Profile.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = passwordOne.value,
            onValueChange = { passwordOne.value = it },
            label = { Text("New password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // The repeat field shows an error only once it has text, so an empty field is not flagged
        // while the first one is still being typed.
        OutlinedTextField(
            value = passwordTwo.value,
            onValueChange = { passwordTwo.value = it },
            label = { Text("Repeat password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            isError = passwordTwo.value.isNotEmpty() && passwordOne.value != passwordTwo.value,
        )
    }
}

/**
 * Only passwordOne is sent. The repeat field only gates the button: it is enabled at 8 or more
 * characters with both fields equal, so seven characters or a mismatch keeps it disabled.
 */
@Composable
private fun SubmitPasswordButton(
    scope: CoroutineScope,
    member: JsonObject,
    passwordOne: MutableState<String>,
    passwordTwo: MutableState<String>,
    token: String,
    msg: MutableState<String?>,
    err: MutableState<String?>,
    reload: MutableState<Int>,
    resetFor: MutableState<JsonObject?>,
) {
    // resetFor is cleared right after act is called, the same way Cancel clears it.
    Button(
        onClick = {
            act(
                token, scope, msg, err, reload,
                "/api/v1/invites/members/${member.s("id")}/password",
                JsonObject().apply { addProperty("new_password", passwordOne.value) },
                "Password changed — their phone was signed out",
            )
            resetFor.value = null
        },
        enabled = passwordOne.value.length >= 8 && passwordOne.value == passwordTwo.value,
    ) { Text("Set password") }
}

@Composable
private fun ResetButton(resetFor: MutableState<JsonObject?>) {
    // Cancel only clears resetFor and sends nothing.
    TextButton(onClick = { resetFor.value = null }) { Text("Cancel") }
}

// Palette of the team cards: text primary / secondary / muted, border, and the
// green, red and amber badge pairs.
private val TP = Color(0xFF1F2937)
private val TS = Color(0xFF4B5563)
private val TM = Color(0xFF6B7280)
private val BOR = Color(0xFFD1D5DB)
private val SAGE = Color(0xFF166534)
private val SAGEBG = Color(0xFFDCFCE7)
private val ERR = Color(0xFF991B1B)
private val ERRBG = Color(0xFFFEE2E2)
private val WARN = Color(0xFF92400E)
private val WARNBG = Color(0xFFFEF3C7)

// The front ends a member can be moved to, in chip order.
private val ROLES: List<String> = listOf("sales_executive", "hop_admin", "distributor", "retailer")

@JvmName("sCall")
private fun s(o: JsonObject, k: String): String = o.s(k)
@JvmName("bCall")
private fun b(o: JsonObject, k: String): Boolean = o.b(k)

// HopJsonApi takes a map body; the pane builds JsonObjects.
private suspend fun HopJsonApi.patch(token: String, path: String, body: JsonObject) =
    patch(token, path, body.entrySet().associate { (k, v) -> k to (if (v.isJsonNull) null else v.asString) })

private suspend fun adminPatchUser(token: String, id: String, body: JsonObject) =
    runCatching { HopJsonApi.patch(token, "/api/v1/admin/users/$id", body) }

private suspend fun adminRevokeUserDevice(token: String, id: String) =
    runCatching { HopJsonApi.post(token, "/api/v1/invites/members/$id/signout", emptyMap()) }

@Composable
private fun TeamCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        border = BorderStroke(1.dp, BOR),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

@Composable
private fun TeamBadge(text: String, fg: Color, bg: Color) = Pill(text, bg, fg)

@Composable
private fun LabeledSectionHeader(text: String) {
    Text(text, color = TS, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun TeamHr() = HorizontalDivider(color = BOR)

@Composable
private fun TeamDataText(text: String) {
    Text(text, color = TM, fontSize = 11.sp)
}

@Composable
private fun TeamHintText(text: String) {
    Text(text, color = TM, fontSize = 11.sp)
}

@Composable
private fun PromotionRoleChip(promotionRole: String?) {
    if (promotionRole != null) Pill(promotionRole, Color(0xFFDBEAFE), Color(0xFF1E40AF))
}
