package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.talterel.nexora20.data.model.UserSession

private fun MutablePreferences.applyUserSession(session: UserSession) {
    // An absent user id, full name, email or phone erases the stale stored value.
    if (session.userId != null) set(TokenManager.USER_ID_KEY, session.userId.toString())
    else remove(TokenManager.USER_ID_KEY)
    // A null or blank username, role or workspace id leaves any stored value untouched.
    session.username?.takeIf { it.isNotBlank() }?.let { set(TokenManager.USERNAME_KEY, it) }
    if (!session.fullName.isNullOrBlank()) set(TokenManager.FULL_NAME_KEY, session.fullName)
    else remove(TokenManager.FULL_NAME_KEY)
    if (!session.email.isNullOrBlank()) set(TokenManager.EMAIL_KEY, session.email)
    else remove(TokenManager.EMAIL_KEY)
    if (!session.phone.isNullOrBlank()) set(TokenManager.PHONE_KEY, session.phone)
    else remove(TokenManager.PHONE_KEY)
    session.role?.takeIf { it.isNotBlank() }?.let { set(TokenManager.ROLE_KEY, it) }
    // This can overwrite the workspace id written alongside the tokens.
    session.workspaceId?.takeIf { it.isNotBlank() }?.let { set(TokenManager.WORKSPACE_ID_KEY, it) }
    set(TokenManager.IS_WORKSPACE_OWNER_KEY, session.isWorkspaceOwner)
}
