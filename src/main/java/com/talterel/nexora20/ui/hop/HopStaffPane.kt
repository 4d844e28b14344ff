package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Staff and salary: the staff list with monthly pay, a new staff record ([saveStaff]) and the
 * team invite ([HopTeamInviteDialog]) that gives a staff member a login, within the seats.
 */
@Composable
fun HopStaffPane() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val desig = remember { mutableStateOf("") }
    val salary = remember { mutableStateOf("") }
    val inviting = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    val staff = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(reload.value) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/salary/staff").asJsonObject.wlist("staff") }
            .onSuccess { staff.value = it }.onFailure { err.value = it.message }
    }
    fun text(v: String) = mutableStateOf(v)
    fun flag(v: Boolean): MutableState<Boolean> = mutableStateOf(v)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { inviting.value = true }) { Text("Invite to the app") }
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Staff name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(desig.value, { desig.value = it }, label = { Text("Designation") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(salary.value, { salary.value = it }, label = { Text("Monthly salary") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(enabled = !busy.value && name.value.isNotBlank(), onClick = {
            busy.value = true; err.value = null
            scope.launch {
                saveStaff(name, desig, text(""), text("monthly"), salary, text(LocalDate.now().toString()), text(""),
                    mutableStateOf<Long?>(null), flag(true), flag(false), flag(false), flag(false), text(""), text(""), text(""),
                    text(""), text(""), text(""), text(""), text(""), flag(false), text(""), null, token,
                    { name.value = ""; desig.value = ""; salary.value = ""; reload.value++ }, err, busy)
            }
        }) { Text("Save staff") }
        err.value?.let { Text(it, color = WK_RED) }
        staff.value.forEach { s ->
            HorizontalDivider()
            Text("${s.ws("name")} · ${s.ws("designation")} · ${wkInr(s.wd("salary"))} / month")
        }
    }
    if (inviting.value) HopTeamInviteDialog(token) { inviting.value = false }
}
