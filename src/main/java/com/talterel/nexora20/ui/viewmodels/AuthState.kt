package com.talterel.nexora20.ui.viewmodels

/**
 * Idle and Loading are single shared objects; Success and Error compare by their payloads.
 */
sealed class AuthState {

    object Idle : AuthState()

    object Loading : AuthState()

    data class Success(val accessToken: String) : AuthState()

    data class Error(val message: String) : AuthState()
}
