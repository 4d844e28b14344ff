package com.talterel.nexora20.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talterel.nexora20.ui.viewmodels.ForgotPasswordState

// State accessors used by the forgot-password dialog and the title text shown in that dialog.

private fun readEmailStatus(emailStatus: MutableState<String>): String = emailStatus.value

private fun writeEmailStatus(emailStatus: MutableState<String>, value: String) {
    // Assigning value notifies Compose, so any composable that read emailStatus during composition
    // recomposes with the new text.
    emailStatus.value = value
}

private fun readEmailSending(emailSending: MutableState<Boolean>): Boolean = emailSending.value

private fun writeEmailSending(emailSending: MutableState<Boolean>, value: Boolean) {
    emailSending.value = value
}

private fun readNewPassword(newPassword: MutableState<String>): String = newPassword.value

private fun writeNewPassword(newPassword: MutableState<String>, value: String) {
    newPassword.value = value
}

private fun readConfirmPassword(confirmPassword: MutableState<String>): String = confirmPassword.value

private fun writeConfirmPassword(confirmPassword: MutableState<String>, value: String) {
    confirmPassword.value = value
}

private fun readConfirmPasswordVisible(confirmPasswordVisible: MutableState<Boolean>): Boolean =
    confirmPasswordVisible.value

private fun writeConfirmPasswordVisible(confirmPasswordVisible: MutableState<Boolean>, value: Boolean) {
    confirmPasswordVisible.value = value
}

/**
 * Reading value during composition subscribes the caller, so each new ForgotPasswordState
 * recomposes it.
 */
private fun readForgotPasswordState(state: State<ForgotPasswordState>): ForgotPasswordState = state.value

@Composable
private fun forgotPasswordTitle(isSuccess: Boolean) {
        // Only true shows the completed title; every false value, not just failure, shows the
        // prompt.
        Text(if (isSuccess) "Password reset" else "Reset your password")
    }
