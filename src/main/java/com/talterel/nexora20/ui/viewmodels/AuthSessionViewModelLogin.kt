package com.talterel.nexora20.ui.viewmodels

/**
 * The username is trimmed, but the password is sent exactly as typed.
 */
suspend fun AuthSessionViewModel.loginResponse(username: String, password: String) =
    deps.repository.login(username.trim(), password)
