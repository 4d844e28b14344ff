package com.talterel.nexora20.ui.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.ui.hop.HopRemoveFromTeamDialog
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * The owner's side of Team duty: the team's month sheet with its day rules, the team (a member is removed
 * with [HopRemoveFromTeamDialog]), the members' day requests waiting for the owner's answer, and the work sites with
 * the members who start their day there.
 */
@Composable
internal fun TeamDutySheet(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    val month = remember { mutableStateOf(LocalDate.now()) }
    val sheet = remember { mutableStateOf<AttendanceSheet?>(null) }
    val full = remember { mutableStateOf("") }
    val half = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val sites = remember { mutableStateOf<List<WorkSite>>(emptyList()) }
    val team = remember { mutableStateOf<List<LiveMember>>(emptyList()) }
    val name = remember { mutableStateOf("") }
    val radius = remember { mutableStateOf("200") }
    val busy = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf<LiveMember?>(null) }
    // The site whose name and radius the fields hold for an edit (null: a new site at the phone's place).
    val editing = remember { mutableStateOf<WorkSite?>(null) }
    val requests = remember { mutableStateOf<List<AttendanceRequest>>(emptyList()) }
    val replies = remember { mutableStateMapOf<Long, String>() }
    suspend fun loadRequests() = runCatching { TeamApi.requests(token) }.onSuccess { requests.value = it }.onFailure { error.value = it.message }
    // Shows the sheet of another month (or this one again), and the requests waiting then.
    fun showMonth(m: LocalDate) {
        month.value = m
        scope.launch { attendanceDialogLoad(token, month, sheet, full, half, error); loadRequests() }
    }
    LaunchedEffect(token) {
        attendanceDialogInitialLoad(token, month, sheet, full, half, error)
        loadWorkSites(token, msg, sites, team)
        loadRequests()
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Team attendance · ${sheet.value?.month.orEmpty()}", style = MaterialTheme.typography.titleSmall)
        Row {
            TextButton(onClick = { showMonth(month.value.minusMonths(1)) }) { Text("Previous month") }
            TextButton(onClick = { showMonth(LocalDate.now()) }) { Text(stringResource(R.string.att_current_month)) }
            TextButton(onClick = { showMonth(month.value.plusMonths(1)) }) { Text("Next month") }
        }
        sheet.value?.people?.forEach { p ->
            Text("${p.fullName ?: p.username} · present ${p.present} · half ${p.half} · absent ${p.absent} · ${hoursText(p.totalHours)} h")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(full.value, { full.value = it }, label = { Text("Full day (hours)") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(half.value, { half.value = it }, label = { Text("Half day (hours)") }, singleLine = true, modifier = Modifier.weight(1f))
        }
        Button(onClick = {
            error.value = null
            scope.launch { attendanceDialogSaveRules(token, full, half, month, sheet, error) }
        }) { Text("Save day rules") }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (requests.value.isNotEmpty()) {
            HorizontalDivider()
            Text(stringResource(R.string.att_needs) + " · " + stringResource(R.string.emp_att_pending_n, requests.value.size),
                style = MaterialTheme.typography.titleSmall)
        }
        requests.value.forEach { r ->
            Text("${r.name} · ${r.startedAt.orEmpty().take(10)} · ${r.note.orEmpty()}")
            OutlinedTextField(replies[r.id].orEmpty(), { replies[r.id] = it }, label = { Text("Reply") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row {
                listOf(true to "Approve", false to "Refuse").forEach { (yes, label) ->
                    TextButton(onClick = {
                        scope.launch {
                            runCatching { TeamApi.decideRequest(token, r.id, yes, replies[r.id].orEmpty().trim()) }
                                .onSuccess { attendanceDialogLoad(token, month, sheet, full, half, error); loadRequests() }
                                .onFailure { error.value = it.message }
                        }
                    }) { Text(label) }
                }
            }
        }
        HorizontalDivider()
        Text("Team", style = MaterialTheme.typography.titleSmall)
        team.value.forEach { m ->
            Row {
                Text("${m.name} · ${if (m.onDuty) "on duty" else "off duty"}", Modifier.weight(1f).padding(top = 12.dp))
                TextButton(onClick = { removing.value = m }) { Text("Remove from team") }
            }
        }
        HorizontalDivider()
        Text("Work sites", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Site name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(radius.value, { radius.value = it }, label = { Text("Radius (m)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        val site = editing.value
        if (site == null) Button(enabled = !busy.value && name.value.isNotBlank(), onClick = {
            busy.value = true; msg.value = null
            scope.launch { saveCurrentLocationSite(context, msg, token, name, radius, sites, team, busy) }
        }) { Text("Save current location as a site") }
        else Row {
            Button(enabled = !busy.value && name.value.isNotBlank(), onClick = {
                busy.value = true; msg.value = null
                scope.launch {
                    runCatching { TeamApi.saveSite(token, name.value.trim(), site.lat, site.lng, radius.value.toInt(), site.id) }
                        .onSuccess { editing.value = null; name.value = ""; radius.value = "200"; loadWorkSites(token, msg, sites, team) }
                        .onFailure { msg.value = it.message }
                    busy.value = false
                }
            }) { Text("Save site") }
            TextButton(onClick = { editing.value = null; name.value = ""; radius.value = "200" }) { Text("Cancel") }
        }
        msg.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        sites.value.forEach { s ->
            Row {
                Text("${s.name} · ${s.radiusM} m · %.4f, %.4f".format(s.lat, s.lng), Modifier.weight(1f).padding(top = 12.dp))
                TextButton(onClick = { editing.value = s; name.value = s.name; radius.value = s.radiusM.toString() }) { Text("Edit site") }
                TextButton(onClick = { scope.launch { deleteWorkSite(token, s, msg, sites, team) } }) { Text("Delete site") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                team.value.forEach { m ->
                    val linked = m.id in s.memberIds
                    FilterChip(selected = linked, onClick = { scope.launch { updateSiteMembers(sites, s, m, token, linked, msg, team) } },
                        label = { Text(if (linked) "✓ ${m.name}" else m.name) })
                }
            }
        }
    }
    removing.value?.let { m ->
        HopRemoveFromTeamDialog(token, m.id, m.name, onClose = { removing.value = null }) { done ->
            removing.value = null
            msg.value = done
            scope.launch { loadWorkSites(token, msg, sites, team) }
        }
    }
}
