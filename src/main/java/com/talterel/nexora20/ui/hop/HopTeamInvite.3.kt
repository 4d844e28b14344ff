package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.R
import kotlinx.coroutines.CoroutineScope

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
                            IconButton(onClick = onClose) { Icon(Icons.Default.Close, null) }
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
                                    val company = str(made, "company_name") ?: str(info, "company_name").orEmpty()
                                    val inviteText = context.getString(R.string.team_share_text, company, code)
                                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Button(onClick = { shareInvite(this@Row, inviteText, context) }) {
                                            Icon(Icons.Default.Share, null)
                                            Spacer(Modifier.width(6.dp))
                                            Text(stringResource(R.string.team_share_invite))
                                        }
                                        TextButton(onClick = { copyTeamCode(context, code) }) {
                                            Text(stringResource(R.string.team_copy_code))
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
                                            label = { Text(stringResource(R.string.team_ask_hint)) },
                                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                            singleLine = true,
                                        )
                                        // Disabled while busy so a second request cannot start
                                        // before the first finishes.
                                        Button(onClick = { sendRequest(scope, busy, errState, token, ask, context, sent, reload) }, enabled = !busy.value) {
                                            Text(stringResource(R.string.team_request_send))
                                        }
                                    }
                                }
                                info != null -> {
                                    Text(stringResource(R.string.team_login_type), fontWeight = FontWeight.Bold)
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { roleChips(info, role) }
                                    Text(stringResource(R.string.team_role_after), color = Color(0xFF64748B), fontSize = 12.sp)
                                    OutlinedTextField(uses.value, { setUses(uses, it) }, label = { Text(stringResource(R.string.team_uses)) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                                    OutlinedTextField(days.value, { setDays(days, it) }, label = { Text(stringResource(R.string.team_expires_days)) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                                }
                            }
                        }

                        HorizontalDivider()
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                            // After a code is made the dismiss action reads as Done, since there
                            // is nothing left to cancel.
                            TextButton(onClick = onClose) { Text(if (madeState.value != null) stringResource(R.string.team_done) else stringResource(R.string.team_cancel)) }
                            // Mirrors the body's creation branch: no create button before info
                            // loads, after a code is made, or when can_create is explicitly false.
                            if (madeState.value == null && infoState.value != null && bool(infoState.value, "can_create") != false) {
                                // Creation needs a chosen role and no request in flight; without
                                // the busy check a double tap could create two invites.
                                Button(
                                    onClick = { createTeam(scope, busy, errState, token, role, uses, days, context, madeState) },
                                    enabled = !busy.value && role.value != null,
                                ) { Text(stringResource(R.string.team_create)) }
                            }
                        }
                    }
                }
