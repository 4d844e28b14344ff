package com.talterel.nexora20.ui.hop

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.R

/** Sends the login invite for the employee and keeps the returned record. */
internal suspend fun inviteEmployee(
    owner: Boolean,
    kind: MutableState<String>,
    roles: MutableState<Set<String>>,
    reportsTo: MutableState<Int?>,
    row: JsonObject,
    token: String,
    ctx: Context,
    onSaved: (String?) -> Unit,
    made: MutableState<JsonObject?>,
    ierr: MutableState<String?>,
) {
    // Only owners set login kind, roles and manager; other callers post an empty body.
    val body: Map<String, Any?> = if (owner) {
        mapOf(
            "login_kind" to kind.value,
            // roles only apply to staff logins
            "roles" to if (kind.value == "staff") roles.value.toList() else emptyList(),
            "reports_to" to reportsTo.value,
        )
    } else {
        emptyMap()
    }
    // On failure, made keeps its old value and the message goes to ierr.
    val res = runCatching {
        HopJsonApi.post(token, "/api/v1/hop/employees/${num(row, "staff_id").toInt()}/invite", body).asJsonObject
    }
    res.onSuccess { b ->
        made.value = b
        Toast.makeText(ctx, ctx.getString(R.string.team_code_saved), Toast.LENGTH_SHORT).show()
        // An invite passes back no staff id.
        onSaved(null)
    }.onFailure { ierr.value = it.message }
}
