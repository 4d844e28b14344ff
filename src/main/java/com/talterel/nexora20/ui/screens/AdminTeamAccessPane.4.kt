package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val ROLE_UI = mapOf(
    "sales_executive" to "Executive UI",
    "hop_admin"       to "Business UI",
    "distributor"     to "Distributor UI",
    "retailer"        to "Retailer UI",
    "admin"           to "Admin",
)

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
            val resp = ApiClient.service.setMemberRole(
                "Bearer $token", id, mapOf("role" to r),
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
