package com.talterel.nexora20.ui.viewmodels

/**
 * UI state for the "Forgot Password" operation.
 */
sealed class ForgotPasswordState {
    object Idle : ForgotPasswordState()
    object Loading : ForgotPasswordState()
    /**
     * Unlike DeleteAccountState, success carries a message, so both outcomes hold text.
     */
    data class Success(val message: String) : ForgotPasswordState()
    data class Error(val message: String) : ForgotPasswordState()
}
