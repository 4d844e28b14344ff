package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.ui.viewmodels.ForgotPasswordState

private fun selectSecretMode(mode: MutableState<String>) {
    setMode(mode, "secret")
}

private fun selectEmailMode(mode: MutableState<String>) {
    setMode(mode, "email")
}

private fun updateUsername(username: MutableState<String>, value: String) {
    setUsername(username, value)
}

private fun updateSecretAnswer(secretAnswer: MutableState<String>, value: String) {
    setSecretAnswer(secretAnswer, value)
}

internal fun requestEmailCode(
    viewModel: AuthViewModel,
    emailSending: MutableState<Boolean>,
    emailStatus: MutableState<String?>,
    username: MutableState<String>,
    codeSent: MutableState<Boolean>,
) {
    // Sending is raised and the old status cleared before the request, so the label shows
    // "Sending…" and no stale message remains while waiting.
    setEmailSending(emailSending, true)
    setEmailStatus(emailStatus, null)
    viewModel.requestPasswordResetEmail(usernameValue(username).trim()) { ok, msg ->
        setEmailSending(emailSending, false)
        // codeSent follows the latest result, so a failed resend turns the label back to "Send
        // code to my email".
        setCodeSent(codeSent, ok)
        setEmailStatus(emailStatus, msg)
    }
}

@Composable
private fun RowScope.ForgotPasswordSendCodeLabel(
    emailSending: MutableState<Boolean>,
    codeSent: MutableState<Boolean>,
) {
    Text(
        when {
            // Sending is checked first, so a resend in flight shows "Sending…" rather than "Resend
            // code".
            emailSendingValue(emailSending) -> "Sending…"
            codeSentValue(codeSent)         -> "Resend code"
            else                            -> "Send code to my email"
        }
    )
}

// Input longer than six characters is ignored; otherwise only its digits are kept.
private fun filterEmailCodeDigits(emailCode: MutableState<String>, value: String) {
    // The length test runs on the raw input, so "12 345" (6 chars) becomes "12345", but a 7-char
    // paste like "123 456" is rejected whole.
    if (value.length <= 6) {
        setEmailCode(emailCode, value.filter { it.isDigit() })
    }
}

private fun updateNewPassword(newPassword: MutableState<String>, value: String) {
    setNewPassword(newPassword, value)
}

private fun updateConfirmPassword(confirmPassword: MutableState<String>, value: String) {
    setConfirmPassword(confirmPassword, value)
}

@Composable
private fun ConfirmPasswordVisibilityToggle(confirmPasswordVisible: MutableState<Boolean>) {
    IconButton(onClick = { setConfirmPasswordVisible(confirmPasswordVisible, !confirmPasswordVisibleValue(confirmPasswordVisible)) }) {
        Icon(
            if (confirmPasswordVisibleValue(confirmPasswordVisible)) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (confirmPasswordVisibleValue(confirmPasswordVisible)) "Hide password" else "Show password"
        )
    }
}

@Composable
private fun ForgotPasswordDialogActions(
    isSuccess: Boolean,
    onDismiss: () -> Unit,
    viewModel: AuthViewModel,
    canSubmitSecret: Boolean,
    canSubmitCode: Boolean,
    mode: MutableState<String>,
    username: MutableState<String>,
    secretAnswer: MutableState<String>,
    newPassword: MutableState<String>,
    emailCode: MutableState<String>,
    state: State<ForgotPasswordState>,
) {
    if (isSuccess) {
        TextButton(onClick = onDismiss) { Text("OK") }
    } else {
        // Remembered per viewModel only; it still sees current input because it reads the state
        // holders at click time.
        val forgotPasswordResetClick = remember(viewModel) {
            {
                // Any mode other than "secret" takes the email-code path.
                if (modeValue(mode) == "secret") {
                    // Only the username is trimmed; the answer and new password are sent as typed.
                    viewModel.forgotPassword(usernameValue(username).trim(), secretAnswerValue(secretAnswer), newPasswordValue(newPassword))
                } else {
                    viewModel.resetPasswordWithEmailCode(usernameValue(username).trim(), emailCodeValue(emailCode), newPasswordValue(newPassword))
                }
            }
        }
        TextButton(
            onClick  = forgotPasswordResetClick,
            enabled  = if (modeValue(mode) == "secret") canSubmitSecret else canSubmitCode
        ) {
            // The spinner replaces the label while loading.
            if (stateValue(state) is ForgotPasswordState.Loading)
                CircularProgressIndicator(modifier = Modifier.size(18.dp))
            else Text("Reset password")
        }
    }
}

@Composable
private fun ForgotPasswordDismissButton(onDismiss: () -> Unit, isSuccess: Boolean) {
    TextButton(onClick = onDismiss) { Text(if (isSuccess) "Close" else "Cancel") }
}

// Plain readers and writers of the forgot-password dialog's state holders.
private fun setMode(mode: MutableState<String>, v: String) { mode.value = v }
private fun setUsername(username: MutableState<String>, v: String) { username.value = v }
private fun setSecretAnswer(secretAnswer: MutableState<String>, v: String) { secretAnswer.value = v }
private fun setEmailSending(emailSending: MutableState<Boolean>, v: Boolean) { emailSending.value = v }
private fun setEmailStatus(emailStatus: MutableState<String?>, v: String?) { emailStatus.value = v }
private fun setCodeSent(codeSent: MutableState<Boolean>, v: Boolean) { codeSent.value = v }
private fun setEmailCode(emailCode: MutableState<String>, v: String) { emailCode.value = v }
private fun setNewPassword(newPassword: MutableState<String>, v: String) { newPassword.value = v }
private fun setConfirmPassword(confirmPassword: MutableState<String>, v: String) { confirmPassword.value = v }
private fun setConfirmPasswordVisible(confirmPasswordVisible: MutableState<Boolean>, v: Boolean) { confirmPasswordVisible.value = v }
private fun usernameValue(username: State<String>): String = username.value
private fun emailSendingValue(emailSending: State<Boolean>): Boolean = emailSending.value
private fun codeSentValue(codeSent: State<Boolean>): Boolean = codeSent.value
private fun confirmPasswordVisibleValue(confirmPasswordVisible: State<Boolean>): Boolean = confirmPasswordVisible.value
private fun modeValue(mode: State<String>): String = mode.value
private fun secretAnswerValue(secretAnswer: State<String>): String = secretAnswer.value
private fun newPasswordValue(newPassword: State<String>): String = newPassword.value
private fun emailCodeValue(emailCode: State<String>): String = emailCode.value
private fun stateValue(state: State<ForgotPasswordState>): ForgotPasswordState = state.value
