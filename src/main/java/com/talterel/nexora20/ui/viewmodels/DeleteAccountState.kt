package com.talterel.nexora20.ui.viewmodels

/**
 * UI state for the delete-account operation.
 */
sealed class DeleteAccountState {
    /**
     * Idle means no deletion requested; Error carries a message to show.
     */
    object Idle : DeleteAccountState()
    object Loading : DeleteAccountState()
    /** Deletion succeeded. */
    object Success : DeleteAccountState()
    data class Error(val message: String) : DeleteAccountState()
}
