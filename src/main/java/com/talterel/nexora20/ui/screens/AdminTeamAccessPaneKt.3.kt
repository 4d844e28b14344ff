package com.talterel.nexora20.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
