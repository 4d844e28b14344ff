package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.R
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilterChip
import kotlinx.coroutines.launch
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Card
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.google.gson.JsonArray
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.ColumnScope

private val BIZ_LOGIN_TYPES = listOf("sales_executive", "hop_admin")

@Composable
fun HopTeamInviteDialog(
    token: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<JsonObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val role = remember { mutableStateOf<String?>(null) }
    val uses = remember { mutableStateOf("1") }
    val days = remember { mutableStateOf("7") }
    val ask = remember { mutableStateOf("1") }
    val made = remember { mutableStateOf<JsonObject?>(null) }
    val sent = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }

    // Keyed on reload, so bumping that counter refetches the invite info; a role already chosen
    // survives the refetch because it is only filled while null.
    LaunchedEffect(reload.value) {
        // A response that is not a JSON object throws here and lands in onFailure, leaving info at
        // its previous value.
        runCatching { HopJsonApi.get(token, "/api/v1/invites?ui=business").asJsonObject }
            .onSuccess { obj ->
                info.setInfo(obj)
                // Default to the first offered role that is a business login type
                if (role.getRole() == null) {
                    val roles = obj.getAsJsonArray("roles")?.map { it.asString }
                    // Stays null when "roles" is absent or none of its entries is a business login
                    // type.
                    role.setRole(roles?.firstOrNull { it in BIZ_LOGIN_TYPES })
                }
            }
            .onFailure { err.setErr(it.message) }
    }

    Dialog(
        onDismissRequest = { if (!busy.value) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        DialogSurface(onClose, context, scope, token, err, info, made, sent, ask, busy, reload, role, uses, days)
    }
}

@JvmName("setInfoTo")
private fun MutableState<JsonObject?>.setInfo(obj: JsonObject) {
    value = obj
}

@JvmName("setErrTo")
private fun MutableState<String?>.setErr(s: String?) {
    value = s
}

@JvmName("roleOf")
private fun MutableState<String?>.getRole(): String? = value

@JvmName("setRoleTo")
private fun MutableState<String?>.setRole(s: String?) {
    value = s
}

// Readers and writers for the invite dialog's state holders.

private var MutableState<JsonObject?>.info: JsonObject?
    private get() = value
    private set(v) { value = v }

/**
 * These names bind to the type alone, so any MutableState<String> accepts err, role, uses, days or
 * ask; only the call site decides which holder is meant.
 */
private var MutableState<String>.err: String
    private get() = value
    private set(v) { value = v }

private var MutableState<Boolean>.busy: Boolean
    private get() = value
    private set(v) { value = v }

private var MutableState<String>.role: String
    private get() = value
    private set(v) { value = v }

private var MutableState<String>.uses: String
    private get() = value
    private set(v) { value = v }

private var MutableState<String>.days: String
    private get() = value
    private set(v) { value = v }

private var MutableState<String>.ask: String
    private get() = value
    private set(v) { value = v }

private var MutableState<JsonObject?>.made: JsonObject?
    private get() = value
    private set(v) { value = v }

private var MutableState<Boolean>.sent: Boolean
    private get() = value
    private set(v) { value = v }

private var MutableState<Int>.reload: Int
    private get() = value
    private set(v) { value = v }

// Returns the value under k only when it is a JSON primitive.
private fun JsonObject?.jsonString(k: String): String? {
    // A null object and a missing key both give null.
    val v = this?.get(k) ?: return null
    // Absent keys, JSON null, objects and arrays all give null; numbers and booleans come back as
    // their text, so 5 reads as "5".
    return if (v.isJsonPrimitive) v.asString else null
}

private fun JsonObject?.jsonBoolean(k: String): Boolean? {
    val v = this?.get(k) ?: return null
    // A primitive that is not a boolean reads as true only for the text "true" in any case, so 1
    // or "yes" gives false.
    return if (v.isJsonPrimitive) v.asBoolean else null
}

// The dialog cannot be dismissed while a request is running.
private fun dismissIfIdle(onClose: () -> Unit, busyState: MutableState<Boolean>) {
    if (!busyState.busy) {
        onClose()
    }
}

@Composable
private fun DialogSurface(
    onClose: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    token: String,
    errState: MutableState<String?>,
    infoState: MutableState<JsonObject?>,
    madeState: MutableState<JsonObject?>,
    sentState: MutableState<Boolean>,
    askState: MutableState<String>,
    busyState: MutableState<Boolean>,
    reloadState: MutableState<Int>,
    roleState: MutableState<String?>,
    usesState: MutableState<String>,
    daysState: MutableState<String>
) {
    // The height is capped at 760dp; shorter content keeps its own height.
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .heightIn(max = 760.dp)
    ) {
        hopTeamInviteColumnContent(
            onClose, context, scope, token, errState, infoState, madeState, sentState,
            askState, busyState, reloadState, roleState, usesState, daysState,
        )
    }
}

// Content of the team-invite dialog: header, scrollable body and footer actions.
@Composable
fun hopTeamInviteColumnContent(
    onClose: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    token: String,
    errState: MutableState<String?>,
    infoState: MutableState<JsonObject?>,
    madeState: MutableState<JsonObject?>,
    sent: MutableState<Boolean>,
    ask: MutableState<String>,
    busy: MutableState<Boolean>,
    reload: MutableState<Int>,
    role: MutableState<String?>,
    uses: MutableState<String>,
    days: MutableState<String>,
) {
                    Column(
                        modifier = Modifier,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Header
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 8.dp, bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(stringResource(R.string.team_add_staff), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                            HopNoteMiniButton()
                            IconButton(onClick = { dismissIfIdle(onClose, busy) }) { Icon(Icons.Default.Close, null) }
                        }
                        HorizontalDivider()

                        // Body
                        val err = errState.value
                        // Reading both states once gives every branch below the same snapshot for
                        // this composition pass.
                        val info = infoState.value
                        val made = madeState.value
                        Column(
                            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The error line sits above the rest of the body, so it can appear
                            // alongside loaded info and the form.
                            if (err != null) Text("⚠ $err", color = Color(0xFFB91C1C), fontWeight = FontWeight.SemiBold)
                            // The loading text appears only while neither info nor an error has
                            // arrived; an error replaces it.
                            if (info == null && err == null) Text(stringResource(R.string.team_loading))

                            if (info != null) {
                                // The seat line is shown only when team_limit is a JSON primitive;
                                // a missing, null or object value hides it. A missing member_count
                                // counts as 0, so a limit of 5 reads as 0 of 5.
                                val limit = info.get("team_limit")?.takeIf { it.isJsonPrimitive }?.asInt
                                if (limit != null) {
                                    val count = info.get("member_count")?.asInt ?: 0
                                    Text(stringResource(R.string.team_seats, count, limit), color = Color(0xFF64748B), fontSize = 13.sp)
                                }
                            }

                            when {
                                // Branch order matters: once an invite code exists it is shown
                                // even if the info now says no team can be created.
                                made != null -> {
                                    val code = str(made, "code").orEmpty()
                                    Text(stringResource(R.string.team_code_label), fontWeight = FontWeight.Bold)
                                    Text(code, fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, letterSpacing = 2.sp)
                                    Text(stringResource(R.string.team_code_how), color = Color(0xFF64748B), fontSize = 13.sp)
                                    // Share or copy the invite.
                                    val company = str(made, "company_name").ifBlank { info?.let { str(it, "company_name") }.orEmpty() }
                                    val inviteText = context.getString(R.string.team_share_text, company, code)
                                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Button(onClick = { shareCode(inviteText, context) }) {
                                            Icon(Icons.Default.Share, null)
                                            Spacer(Modifier.width(6.dp))
                                            Text(stringResource(R.string.team_share_wa))
                                        }
                                        TextButton(onClick = { copyCode(context, code) }) {
                                            Text(stringResource(R.string.team_copy))
                                        }
                                    }
                                }
                                // Only an explicit false blocks creation; any other result,
                                // including null, falls through to the creation form.
                                info != null && bool(info, "can_create") == false -> {
                                    // No team can be created: say why and, with an active plan, offer a seat request.
                                    val why = if (bool(info, "plan_active") == false) R.string.team_not_active else R.string.team_no_places
                                    Text(stringResource(why), color = Color(0xFF92400E), fontWeight = FontWeight.SemiBold)
                                    val pending = info.get("team_request")?.takeIf { it.isJsonObject }
                                    // The local sent flag shows the waiting text straight after
                                    // sending, before a reload brings back team_request.
                                    if (pending != null || sent.value) {
                                        Text(stringResource(R.string.team_request_waiting), fontSize = 13.sp)
                                    } else if (bool(info, "plan_active") != false) {
                                        OutlinedTextField(
                                            value = ask.value,
                                            onValueChange = { onAskChanged(ask, it) },
                                            label = { Text(stringResource(R.string.team_people_to_add)) },
                                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                            singleLine = true,
                                        )
                                        // Disabled while busy so a second request cannot start
                                        // before the first finishes.
                                        Button(onClick = { startInvite(scope, busy, errState, token, ask, context, sent, reload) }, enabled = !busy.value) {
                                            Text(stringResource(R.string.team_request_places))
                                        }
                                    }
                                }
                                info != null -> {
                                    Text(stringResource(R.string.team_login_type), fontWeight = FontWeight.Bold)
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { RoleChips(info, role) }
                                    Text(stringResource(R.string.team_role_after), color = Color(0xFF64748B), fontSize = 12.sp)
                                    OutlinedTextField(uses.value, { onUsesChanged(uses, it) }, label = { Text(stringResource(R.string.team_uses)) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                                    OutlinedTextField(days.value, { onDaysChanged(days, it) }, label = { Text(stringResource(R.string.team_days)) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                                }
                            }
                        }

                        HorizontalDivider()
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                            // After a code is made the dismiss action reads as Done, since there
                            // is nothing left to cancel.
                            TextButton(onClick = { dismissIfIdle(onClose, busy) }) { Text(if (madeState.value != null) stringResource(R.string.team_done) else stringResource(R.string.team_cancel)) }
                            // Mirrors the body's creation branch: no create button before info
                            // loads, after a code is made, or when can_create is explicitly false.
                            if (madeState.value == null && infoState.value != null && bool(infoState.value, "can_create") != false) {
                                // Creation needs a chosen role and no request in flight; without
                                // the busy check a double tap could create two invites.
                                Button(
                                    onClick = { startRoleInvite(scope, busy, errState, token, role, uses, days, context, madeState) },
                                    enabled = !busy.value && role.value != null,
                                ) { Text(stringResource(R.string.team_make_code)) }
                            }
                        }
                    }
                }

@Composable
private fun RowScope.DoneOrCancelLabel(made: MutableState<JsonObject?>) {
    // Shows "done" once an invite result exists, "cancel" before that.
    Text(stringResource(if (made.value != null) R.string.team_done
        else R.string.team_cancel))
}

/** Share a link through WhatsApp — falls back to the system share sheet. */
private fun shareViaWhatsApp(context: Context, shareText: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareText)
        setPackage("com.whatsapp")
    }
    // If WhatsApp is missing, startActivity throws, so the fallback runs only on that failure.
    runCatching { context.startActivity(send) }
        .onFailure {
            // Clearing the package lets any app that takes text/plain receive the same intent.
            send.setPackage(null)
            context.startActivity(Intent.createChooser(send, null))
        }
}

private fun onAskChanged(ask: MutableState<String>, input: String) {
    // Keeps digits only, capped at three characters, so "12a345" becomes "123" and all-letter
    // input becomes empty.
    ask.value = input.filter(Char::isDigit).take(3)
}

private fun onUsesChanged(uses: MutableState<String>, input: String) {
    uses.value = input.filter(Char::isDigit).take(3)
}

private fun onDaysChanged(days: MutableState<String>, input: String) {
    days.value = input.filter(Char::isDigit).take(3)
}

private fun startInvite(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    token: String,
    ask: MutableState<String>,
    context: Context,
    sent: MutableState<Boolean>,
    reload: MutableState<Int>,
) {
    // The busy flag is set and the old error cleared before launching, so the UI changes before
    // the request starts.
    busy.value = true; err.value = null
    scope.launch { sendTeamInvite(token, ask, context, sent, reload, err, busy) }
}

private fun startRoleInvite(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    token: String,
    role: MutableState<String?>,
    uses: MutableState<String>,
    days: MutableState<String>,
    context: Context,
    made: MutableState<JsonObject?>,
) {
    busy.value = true; err.value = null
    scope.launch {
        sendRoleInvite(token, role, uses, days, context, made, err, busy)
    }
}

// ---------- desk staff & invite links (HOP) ----------

@Composable
private fun FlowRowScope.RoleChips(i: JsonObject, role: MutableState<String?>) {
    val roles = i.getAsJsonArray("roles")?.map { it.asString } ?: emptyList()
    // Only roles in BIZ_LOGIN_TYPES get a chip, and a missing "roles" array gives none.
    // "hop_admin" shows the admin label and any other allowed role shows the staff label.
    roles.filter { it in BIZ_LOGIN_TYPES }.forEach { r ->
        FilterChip(selected = role.value == r,
            onClick = { role.value = r },
            label = { Text(stringResource(if (r=="hop_admin") R.string.team_type_admin
                else R.string.team_type_staff)) })
    }
}

/** Label for whose documents are seen now: everyone, the team (with its size) or only one's own. */
@Composable
fun hopSeenNowText(s: JsonObject): String {
    // A missing or non-primitive field falls back to "own", and an unknown value also shows the
    // own-documents label.
    val now = s["docs_seen_now"]?.takeIf { it.isJsonPrimitive }?.asString ?: "own"
    val n = s["team_count"]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
    return when (now) {
        "all" -> stringResource(R.string.team_seen_all)
        "team" -> stringResource(R.string.team_seen_team, n)
        else -> stringResource(R.string.team_seen_own)
    }
}

// ────────────────────────────────────────────────────────────────────────────
//  Invite codes: the open codes, each with its joiner usernames, and the
//  used_up / expired / stopped past codes in a collapsible list.
// ────────────────────────────────────────────────────────────────────────────

/* ── 邀请码（已开的码 + 历史） ── */
@Composable
internal fun HopInviteCodes(onAdd: (() -> Unit)? = null) {
    // String value of a primitive field, or null.
    fun str(o: JsonObject, k: String): String? = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString

    val muted = Dk.TextMid
    val context = LocalContext.current
    var firm by remember { mutableStateOf("") }
    // Null until the codes call returns. A null or empty array gives no open codes, so the "none"
    // text and the add link also show while loading.
    val codes = remember { mutableStateOf<JsonArray?>(null) }
    // Saveable, so the open menu and pending prompt survive recreation. Both are handed to
    // inviteCard for every open code.
    val menuOf = rememberSaveable { mutableStateOf<String?>(null) }
    val ask = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the past list collapses again after recreation.
    val showPast = remember { mutableStateOf(false) }
    // Bumped when a code is stopped, so the codes load again.
    val again = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    HopTeamHereCall {
        val r = nexoraApiRequest("/api/hop/team/here", null, "GET", true)
        // A missing or non-primitive firm_name leaves firm blank, and share text built before this
        // call returns uses that blank name.
        firm = r.asJsonObject.get("firm_name")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    }
    androidx.compose.runtime.key(again.value) {
    HopTeamHereCall {
        val r = nexoraApiRequest("/api/hop/team/codes", null, "GET", true)
        val o = r.asJsonObject
        codes.value = o.getAsJsonArray("codes")
    }
    }
    ask.value?.let { c ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { dismissStopAsk(ask) },
            text = { stopCodeQuestion(c) },
            confirmButton = { stopCodeButton(scope, teamCallToken, c, context, ask, again) },
            dismissButton = { cancelStopButton(ask) },
        )
    }

    // The two filters are complements, so each code lands in exactly one list. A code with no
    // status goes to past.
    val open = codes.value?.map { it.asJsonObject }?.filter { it.get("status")?.asString == "active" }.orEmpty()
    // 历史（stopped / used_up / expired 的码）
    val past =
        codes.value?.map { it.asJsonObject }?.filter { it.get("status")?.asString != "active" }.orEmpty()

    Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Column {
                Text(
                    stringResource(R.string.team_codes_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    stringResource(R.string.team_codes_sub), color = muted,
                    fontSize = 13.sp, lineHeight = 18.sp
                )
            }

            if (open.isEmpty()) {
                Text(stringResource(R.string.team_codes_none), color = muted, fontSize = 13.sp)
                // The add link appears only when there are no open codes and the caller supplied
                // onAdd.
                if (onAdd != null) TextButton(
                    onClick = onAdd, contentPadding = PaddingValues(0.dp)
                ) {
                    Text(
                        stringResource(R.string.team_make_code), color = Sage, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            open.forEach { o ->
                val code = str(o, "code") ?: ""
                // Joiners without a primitive username are skipped. A missing or empty joined
                // array yields an empty string.
                val usernames = o.getAsJsonArray("joined")
                    ?.mapNotNull { it.asJsonObject.get("username")?.takeIf { n -> n.isJsonPrimitive }?.asString }
                    ?.joinToString(", ")
                    .orEmpty()
                // The firm name and the code fill the share string's two format arguments, in that
                // order.
                val share = context.getString(R.string.team_share_text, firm, code)
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFF8FAFC),
                    border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                ) {
                    InviteCodeRow(code, o, usernames, muted, menuOf, ask, share, context)
                }
            }
            // The divider and toggle are omitted entirely when no past codes exist.
            if (past.isNotEmpty()) {
                HorizontalDivider(color = Color(0xFFE2E8F0))
                TextButton(
                    onClick = { togglePastCodes(showPast) },
                    contentPadding = PaddingValues(0.dp)
                ) { pastCodesLabel(past, muted, showPast) }
                // Past rows are composed only while expanded.
                if (showPast.value) past.forEach { o ->
                    val st = str(o, "status") ?: ""
                    val usernames = o.getAsJsonArray("joined")
                        ?.mapNotNull { it.asJsonObject.get("username")?.takeIf { n -> n.isJsonPrimitive }?.asString }
                        ?.joinToString(", ")
                        .orEmpty()
                    // Any status other than used_up or expired, including a missing one, is
                    // labelled stopped.
                    val (label, fg, bg) = when (st) {
                        "used_up" -> Triple(
                            R.string.team_code_used, Color(0xFF334155), Color(0xFFE2E8F0)
                        )
                        "expired" -> Triple(
                            R.string.team_code_expired, Color(0xFF92400E), Color(0xFFFEF3C7)
                        )
                        else -> Triple(
                            R.string.team_code_stopped, Color(0xFF991B1B), Color(0xFFFEE2E2)
                        )
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                str(o, "code") ?: "",
                                color = muted,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 1.sp
                            )
                            // role_label falls back to the staff label. A missing uses reads as 0
                            // and a missing max_uses as 1, so a bare code shows 0 and 1. Joiners
                            // are appended after " · " only when there are any.
                            Text(
                                stringResource(
                                    R.string.team_code_line,
                                    str(o, "role_label")
                                        ?: stringResource(R.string.team_type_staff),
                                    o.get("uses")?.asInt ?: 0,
                                    o.get("max_uses")?.asInt ?: 1
                                ) + (if (usernames.isNotBlank()) " · $usernames" else ""),
                                color = muted, fontSize = 12.sp
                            )
                        }
                        Surface(shape = RoundedCornerShape(999.dp), color = bg) {
                            Text(
                                stringResource(label),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One invite code: the code, its role, uses and expiry, its menu, and the share and copy buttons. */
@Composable
private fun InviteCodeRow(
    code: String,
    x: JsonObject,
    who: String,
    muted: Color,
    menuOf: MutableState<String?>,
    ask: MutableState<String?>,
    shareText: String,
    context: Context,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp, 12.dp, 4.dp, 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(code, color = Color(0xFF0F172A), fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                // Missing fields still give a readable line: no role shows the staff label, no
                // uses shows 0, and no max_uses shows 1 (e.g. "0/1").
                var line = stringResource(
                    R.string.team_code_line,
                    hopInviteString(x, "role_label") ?: stringResource(R.string.team_type_staff),
                    x.get("uses")?.asInt ?: 0,
                    x.get("max_uses")?.asInt ?: 1,
                )
                // The who and expiry parts are appended only when present, so no dangling " · "
                // separator appears.
                if (who.isNotBlank()) line = "$line \u00b7 $who"
                hopInviteDay(hopInviteString(x, "expires_at"))?.let {
                    line = line + " \u00b7 " + stringResource(R.string.team_code_till, it)
                }
                Text(line, color = muted, fontSize = 13.sp)
            }
            Box {
                IconButton({ menuOf.value = code }) {
                    Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.team_code_more))
                }
                // menuOf holds the code of the one row whose menu is open, so opening another
                // row's menu closes this one, and dismissing clears it for every row.
                DropdownMenu(menuOf.value == code, { menuOf.value = null }) {
                    DropdownMenuItem(
                        text = { Text("Revoke code") },
                        onClick = { menuOf.value = null; ask.value = code },
                    )
                }
            }
        }
        Row(
            modifier = Modifier.padding(top = 6.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(onClick = {
                try {
                    // The new-task flag lets this start from a context that may not be an
                    // Activity. Any failure, such as no app taking the share, is swallowed.
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, shareText)
                            },
                            context.getString(R.string.fab_share),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Exception) { /* no app can take the share — stay silent */ }
            }) {
                // The icon carries no description because the Share text beside it already labels
                // the button.
                Icon(Icons.Default.Share, contentDescription = null)
                Spacer(Modifier.size(6.dp))
                Text(stringResource(R.string.fab_share))
            }
            // Copy puts only the bare code on the clipboard, while Share sends the full shareText.
            OutlinedButton(onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("code", code))
            }) {
                Text("Copy code")
            }
        }
    }
}

/** Menu item that closes the code menu and asks whether to stop this code. */
@Composable
internal fun ColumnScope.stopMenuItem(code: String, menuOf: MutableState<String?>, ask: MutableState<String?>) {
    // Clearing the menu before setting the question means the menu and the confirmation are never
    // open together.
    DropdownMenuItem(
        text = stopCodeButtonText,
        onClick = { setMenuOf(menuOf, null); setAsk(ask, code) },
    )
}

private val stopCodeButtonText: @Composable () -> Unit = { Text("Delete code") }

private val confirmButtonText: @Composable RowScope.() -> Unit = { Text("Delete") }

private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

/** Opens the menu for this code. */
private fun selectMenuCode(code: String, menuOf: MutableState<String?>) { setMenuOf(menuOf, code) }

/**
 * Null in menuOf means no code's menu is open.
 */
private fun clearMenuCode(menuOf: MutableState<String?>) { setMenuOf(menuOf, null) }

/** Tries the WhatsApp app, falls back to the system chooser if that fails. */
private fun RowScope.shareCode(shareText: String, context: Context) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareText)
        setPackage("com.whatsapp")
    }
    // startActivity throws when no installed app matches the WhatsApp package, so that failure is
    // the signal to fall back.
    if (runCatching { context.startActivity(send) }.isFailure) {
        // The package must be cleared, or the chooser would again offer only WhatsApp and fail the
        // same way.
        send.setPackage(null)
        context.startActivity(Intent.createChooser(send, null))
    }
}

/** Copy just the code — pasteable on its own. */
private fun copyCode(context: Context, code: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the bare code goes on the clipboard, without any share text.
    cm.setPrimaryClip(ClipData.newPlainText("code", code))
    Toast.makeText(context, context.getString(R.string.team_copied), Toast.LENGTH_SHORT).show()
}

/** Toggles the collapsible past-codes list. */
private fun togglePastCodes(showPast: MutableState<Boolean>) { setShowPast(showPast, !isShowPast(showPast)) }

@Composable
private fun RowScope.pastCodesLabel(past: List<*>, muted: Color, showPast: MutableState<Boolean>) {
    // The arrow points down while the past list is expanded and right while it is collapsed.
    val arrow = if (isShowPast(showPast)) "▾ " else "▸ "
    Text(
        arrow + stringResource(R.string.team_codes_past, past.size),
        color = muted,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Small section sub-header. */
@Composable
private fun sectionLabel(label: Int, fg: Color) {
    Text(
        stringResource(label), color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** Dismisses the stop-code confirmation. */
private fun dismissStopAsk(ask: MutableState<String?>) { setAsk(ask, null) }

@Composable
private fun stopCodeQuestion(c: String) {
    Text(stringResource(R.string.team_code_stop_ask, c))
}

@Composable
private fun stopCodeButton(
    scope: CoroutineScope,
    token: String,
    c: String,
    context: Context,
    ask: MutableState<String?>,
    again: MutableState<Int>,
) {
    // The dialog is cleared before the stop request starts, so it closes at once and the request
    // runs in the coroutine scope without blocking the click.
    TextButton(
        content = confirmButtonText,
        onClick = {
            setAsk(ask, null)
            scope.launch { revokeInviteCode(token, c, context, again) }
        },
    )
}

@Composable
private fun cancelStopButton(ask: MutableState<String?>) {
    TextButton(content = cancelButtonText, onClick = { setAsk(ask, null) })
}


// ── Small pieces of the team invite dialog and the codes card ─────────────────

/** Text colours of the codes card. */
private object Dk {
    val TextMid = Color(0xFF64748B)
}

private val Sage = Color(0xFF3F7D5A)

/** A true/false field of [o]; null when [o] or the field is missing. */
private fun bool(o: JsonObject?, k: String): Boolean? = o.jsonBoolean(k)

private fun setMenuOf(menuOf: MutableState<String?>, code: String?) { menuOf.value = code }
@JvmName("setAskTo")
private fun setAsk(ask: MutableState<String?>, code: String?) { ask.value = code }
private fun setShowPast(showPast: MutableState<Boolean>, v: Boolean) { showPast.value = v }
private fun isShowPast(showPast: MutableState<Boolean>): Boolean = showPast.value

/** A primitive field of the invite as text; null when absent. */
private fun hopInviteString(o: JsonObject, k: String): String? = o.jsonString(k)

/** The date part (yyyy-mm-dd) of an expiry timestamp in the print format; null when there is none. */
private fun hopInviteDay(iso: String?): String? =
    iso?.takeIf { it.length >= 10 }?.let { com.talterel.nexora20.util.HopDocLayout.vyaparDate(it.take(10)) }

/** The signed-in token the card's calls carry, read when the card shows. */
@Volatile
private var teamCallToken: String = ""

/** Runs [block] once when the card first shows; a failed call leaves the card as it was. */
@Composable
private fun HopTeamHereCall(block: suspend () -> Unit) {
    val ctx = LocalContext.current
    LaunchedEffect(Unit) {
        teamCallToken = com.talterel.nexora20.NexoraAppGraph.tokenManager(ctx).peekAccessToken().orEmpty()
        runCatching { block() }
    }
}

/**
 * One call to the backend at [path] (joined to the app's base URL), with the signed-in token when
 * [auth] is set; returns the envelope's `data`.
 */
private suspend fun nexoraApiRequest(path: String, body: JsonObject?, method: String, auth: Boolean): com.google.gson.JsonElement =
    hopSendJson(if (auth) teamCallToken else "", method, path, body)

/** Asks the owner's plan for [ask] more places; the waiting text shows once it is sent. */
private suspend fun sendTeamInvite(
    token: String, ask: MutableState<String>, context: Context, sent: MutableState<Boolean>,
    reload: MutableState<Int>, err: MutableState<String?>, busy: MutableState<Boolean>,
) {
    runCatching {
        HopJsonApi.post(token, "/api/v1/invites/team-request", mapOf("members" to (ask.value.toIntOrNull() ?: 1), "note" to ""))
    }.onSuccess {
        sent.value = true
        reload.value = reload.value + 1
        Toast.makeText(context, context.getString(R.string.team_request_sent), Toast.LENGTH_SHORT).show()
    }.onFailure { err.value = it.message }
    busy.value = false
}

/** Makes an invite code for [role], good for [uses] joins within [days] days; it lands in [made]. */
private suspend fun sendRoleInvite(
    token: String, role: MutableState<String?>, uses: MutableState<String>, days: MutableState<String>,
    context: Context, made: MutableState<JsonObject?>, err: MutableState<String?>, busy: MutableState<Boolean>,
) {
    runCatching {
        HopJsonApi.post(token, "/api/v1/invites", mapOf(
            "role" to role.value, "max_uses" to (uses.value.toIntOrNull() ?: 1),
            "expires_in_days" to (days.value.toIntOrNull() ?: 7),
        )).asJsonObject
    }.onSuccess {
        made.value = it
        Toast.makeText(context, context.getString(R.string.team_code_saved), Toast.LENGTH_SHORT).show()
    }.onFailure { err.value = it.message }
    busy.value = false
}
