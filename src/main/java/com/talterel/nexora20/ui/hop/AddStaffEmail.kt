package com.talterel.nexora20.ui.hop

suspend fun addStaffEmail(
    token: String,
    newEmail: androidx.compose.runtime.MutableState<String>,
    newEmailRoles: androidx.compose.runtime.MutableState<Set<String>>,
) {
    val body = mapOf(
        "email" to newEmail.value,
        "role" to newEmailRoles.value.toList()
    )
    HopJsonApi.post(token, "/api/v1/hop/staff-permissions/emails", body)
    // Inputs clear only after post returns; if it throws, they keep their values.
    newEmail.value = ""; newEmailRoles.value = emptySet()
}
