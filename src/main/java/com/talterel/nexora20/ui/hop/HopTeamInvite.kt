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
    val made = remember { mutableStateOf<String?>(null) }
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
        HopTeamInviteContent(onClose, context, scope, token, err, info, made, sent, ask, busy, reload, role, uses, days)
    }
}

private fun MutableState<JsonObject?>.setInfo(obj: JsonObject) {
    value = obj
}

private fun MutableState<String?>.setErr(s: String?) {
    value = s
}

private fun MutableState<String?>.getRole(): String? = value

private fun MutableState<String?>.setRole(s: String?) {
    value = s
}
