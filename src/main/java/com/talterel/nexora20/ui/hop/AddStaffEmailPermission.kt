package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

internal suspend fun addStaffEmailPermission(
    token: String,
    newEmail: MutableState<String>,
    newEmailRoles: MutableState<Set<String>>,
) {
    HopJsonApi.post(
        token,
        "/api/v1/hop/staff-permissions/emails",
        mapOf(
            "email" to newEmail.value,
            "role" to newEmailRoles.value.toList(),
        ),
    )
    // Reached only if the post returns; a thrown failure keeps the entered email and roles.
    newEmail.value = ""
    newEmailRoles.value = emptySet()
}
