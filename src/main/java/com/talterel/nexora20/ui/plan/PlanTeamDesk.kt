package com.talterel.nexora20.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.ui.hop.HopTeamInviteDialog
import com.talterel.nexora20.ui.screens.DeleteAccountDialog
import kotlinx.coroutines.launch

/**
 * Plan & team: the seats and open invite codes (a new one is made in [HopTeamInviteDialog]),
 * the activation codes, the users' plans and the requests for more seats.
 */
@Composable
fun PlanTeamDesk() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = remember { NexoraAppGraph.tokenManager(ctx).peekAccessToken() } ?: return
    val desk = remember { mutableStateOf<InviteDesk?>(null) }
    val codes = remember { mutableStateOf<List<ActivationCode>>(emptyList()) }
    val users = remember { mutableStateOf<List<PlanUser>>(emptyList()) }
    val requests = remember { mutableStateOf<List<TeamRequest>>(emptyList()) }
    val made = remember { mutableStateOf<List<ActivationCode>>(emptyList()) }
    val days = remember { mutableStateOf(30) }
    val count = remember { mutableStateOf("1") }
    val forUser = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val inviting = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    // The team's features: each member's, and those an invite gives.
    val team = remember { mutableStateOf<TeamDashboard?>(null) }
    val accessOpen = remember { mutableStateOf<Long?>(null) }
    val accessChosen = remember { mutableStateOf<Set<String>>(emptySet()) }
    val inviteRole = remember { mutableStateOf("sales_executive") }
    val inviteUses = remember { mutableStateOf("1") }
    val inviteDays = remember { mutableStateOf("7") }
    val inviteChosen = remember { mutableStateOf<Set<String>>(emptySet()) }
    val created = remember { mutableStateOf<CompanyInvite?>(null) }
    val deleting = remember { mutableStateOf<TeamMember?>(null) }
    val deleteBusy = remember { mutableStateOf(false) }
    LaunchedEffect(reload.value) {
        inviteDeskTask(token, desk)
        reload(token, team, error)
        runCatching { codeDeskReload(token, codes, users) }.onFailure { error.value = it.message }
        runCatching { PlanApi.teamRequests(token) }.onSuccess { requests.value = it }.onFailure { error.value = it.message }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Invite", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        desk.value?.let { d -> d.teamLimit?.let { Text(stringResource(R.string.team_seats, d.memberCount, it)) } }
        Button(onClick = { inviting.value = true }) { Text(stringResource(R.string.team_add_staff)) }
        desk.value?.invites.orEmpty().filter { it.status == "active" }.forEach { inv ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${inv.code} · " + stringResource(R.string.team_code_line, inv.role, inv.uses, inv.maxUses), Modifier.weight(1f))
                TextButton(onClick = { scope.launch { revokeInviteAndNotify(token, inv) { reload.value++ } } }) { Text("Revoke") }
            }
        }
        team.value?.let { t ->
            Text("Invite with features", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(inviteRole.value, { inviteRole.value = it }, label = { Text("Role") }, singleLine = true)
            OutlinedTextField(inviteUses.value, { inviteUses.value = it }, label = { Text("Uses") }, singleLine = true)
            OutlinedTextField(inviteDays.value, { inviteDays.value = it }, label = { Text("Days valid") }, singleLine = true)
            FeatureChecks(t.features, inviteChosen)
            Button(onClick = {
                error.value = null
                scope.launch { createInviteAndNotify(token, t.features, inviteRole, inviteUses, inviteDays, inviteChosen, { reload.value++ }, created, error) }
            }) { Text("Create invite") }
            created.value?.let { Text("Code ${it.code} · ${it.role} · ${it.maxUses} use(s)", color = MaterialTheme.colorScheme.primary) }
            HorizontalDivider()
            Text("Team access", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            t.members.filter { !it.isOwner }.forEach { m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${m.username} · " + (m.features?.joinToString(", ") ?: "every feature"), Modifier.weight(1f))
                    TextButton(onClick = { accessOpen.value = m.id; accessChosen.value = (m.features ?: t.features.map { it.key }).toSet() }) { Text("Features") }
                    TextButton(onClick = { deleting.value = m }) { Text("Delete account") }
                }
                if (accessOpen.value == m.id) {
                    FeatureChecks(t.features, accessChosen)
                    TextButton(onClick = { scope.launch { saveTeamMemberAccess(token, m, t, accessChosen, error, accessOpen, team) } }) { Text("Save access") }
                }
            }
        }
        HorizontalDivider()
        Text("Activation codes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        OutlinedTextField(days.value.toString(), { days.value = it.filter(Char::isDigit).take(4).toIntOrNull() ?: 0 }, label = { Text("Days") }, singleLine = true)
        OutlinedTextField(count.value, { count.value = it }, label = { Text("How many codes") }, singleLine = true)
        OutlinedTextField(forUser.value, { forUser.value = it }, label = { Text("For username (optional)") }, singleLine = true)
        OutlinedTextField(note.value, { note.value = it }, label = { Text("Note") }, singleLine = true)
        Button(onClick = {
            error.value = null
            scope.launch { makeCodesAndReload(token, days, count, forUser, note, made, codes, users, error) }
        }) { Text("Make codes") }
        if (made.value.isNotEmpty()) Text("Made: " + made.value.joinToString { it.code }, color = MaterialTheme.colorScheme.primary)
        codes.value.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${c.code} · ${c.durationDays} days · ${c.status}" + listOfNotNull(c.forUsername, c.redeemedBy, c.note).joinToString("") { " · $it" },
                    Modifier.weight(1f),
                )
                if (c.status == "unused") TextButton(onClick = { scope.launch { revokeCodeAndReload(token, c, codes, users) } }) { Text("Revoke") }
            }
        }
        HorizontalDivider()
        Text("Users' plans", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        users.value.forEach { u -> Text("${u.username} · ${u.status ?: "—"}" + (u.daysLeft?.let { " · $it day(s) left" } ?: "")) }
        HorizontalDivider()
        Text("Requests for more seats", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        if (requests.value.isEmpty()) Text("None.")
        requests.value.forEach { r -> Text("${r.username ?: r.companyName ?: "—"} asks for ${r.members} more · ${r.memberCount} of ${r.teamLimit ?: "—"} · ${r.status}") }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    if (inviting.value) HopTeamInviteDialog(token) { inviting.value = false; reload.value++ }
    // A member's own row can't delete itself; the sign-in goes, the record stays for reports.
    deleting.value?.let { m ->
        DeleteAccountDialog(m.fullName.orEmpty().ifBlank { m.username }, m.device?.since ?: "never", deleteBusy.value,
            if (m.isMe) "this is your own account" else null,
            onConfirm = {
                deleteBusy.value = true
                scope.launch {
                    runCatching { PlanApi.deleteMember(token, m.id) }.onFailure { error.value = it.message }
                    deleteBusy.value = false; deleting.value = null; reload.value++
                }
            },
            onDismiss = { deleting.value = null },
        )
    }
}

/** A tick for each feature of the catalog; [chosen] holds the ticked keys. */
@Composable
private fun FeatureChecks(features: List<FeatureItem>, chosen: MutableState<Set<String>>) {
    features.forEach { f ->
        val on = f.key in chosen.value
        Row(Modifier.toggleable(on) { chosen.value = if (it) chosen.value + f.key else chosen.value - f.key }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(on, null)
            Text(f.key)
        }
    }
}
