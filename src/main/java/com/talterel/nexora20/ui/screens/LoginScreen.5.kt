package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.ui.viewmodels.ForgotPasswordState

@Composable
private fun ForgotPasswordDialog(
    viewModel: AuthViewModel,
    initialUsername: String,
    onDismiss: () -> Unit
) {
    // The view model callback writes into this state, so a hint can arrive after the username has
    // changed again. The key of `remember` does not include `initialUsername`, so that value only
    // seeds the field when the dialog first opens.
    var username by remember { mutableStateOf(initialUsername) }
    // Only "secret" and "email" are ever assigned. The form tests for "secret" and the submit
    // button tests for "email", so any new mode must be handled in both places.
    var mode by remember { mutableStateOf("secret") }
    var secretAnswer by remember { mutableStateOf("") }
    var emailCode by remember { mutableStateOf("") }
    var secretQuestionHint by remember { mutableStateOf<String?>(null) }
    var codeSent by remember { mutableStateOf(false) }
    var emailStatus by remember { mutableStateOf<String?>(null) }
    var emailSending by remember { mutableStateOf(false) }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var confirmPasswordVisible by remember { mutableStateOf(false) }
    val forgotState by viewModel.forgotPasswordState.collectAsState()
    val success = forgotState is ForgotPasswordState.Success
    val scheme = MaterialTheme.colorScheme

    // Requiring a non-blank value means two empty fields never count as matching. Both submit
    // checks rely on this.
    val passwordsMatch = newPassword.isNotBlank() && newPassword == confirmPassword
    // The 8-character minimum counts raw characters, spaces included. Blocking while the state is
    // Loading stops a second request from starting while one is in flight.
    val canSubmitSecret = username.isNotBlank() &&
        secretAnswer.isNotBlank() &&
        newPassword.length >= 8 &&
        passwordsMatch &&
        forgotState !is ForgotPasswordState.Loading
    // The code field caps input at 6 characters but does not restrict it to digits, so any 6
    // characters enable submit.
    val canSubmitCode = username.isNotBlank() &&
        emailCode.length == 6 &&
        newPassword.length >= 8 &&
        passwordsMatch &&
        forgotState !is ForgotPasswordState.Loading

    // Look up the secret-question hint once the username has at least two characters.
    LaunchedEffect(username) {
        // This re-runs on every username change. Below two trimmed characters the hint is cleared,
        // so an older question is not shown for a different user.
        if (username.trim().length >= 2) {
            viewModel.loadSecretQuestionHint(username.trim()) { secretQuestionHint = it }
        } else {
            secretQuestionHint = null
        }
    }

    // Tapping outside the dialog or pressing back calls `onDismiss` even while a reset is Loading.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (success) "Password Reset" else "Reset Password",
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp
            )
        },
        text = {
            val context = LocalContext.current
            Column {
                // On Success the whole form is replaced by the confirmation text. OK becomes the
                // only action, and Cancel is hidden below.
                if (success) {
                    Text(
                        "Your password has been reset. You can now sign in with your new password.",
                        fontSize = 12.sp,
                        color = scheme.onSurfaceVariant,
                        lineHeight = 16.sp,
                        letterSpacing = 1.sp
                    )
                } else {
                    Text(
                        "Reset with your secret question, or email a 6-digit code from the address on your account.",
                        fontSize = 11.sp,
                        color = scheme.onSurfaceVariant,
                        lineHeight = 15.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    // `forgotState` is a delegated property, so Kotlin cannot smart-cast it here
                    // and the explicit cast is required.
                    if (forgotState is ForgotPasswordState.Error) {
                        Text(
                            (forgotState as ForgotPasswordState.Error).message,
                            color = scheme.error,
                            fontSize = 11.sp
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    // One colour set is built per composition and shared by every field in the
                    // form.
                    val fpInput = fpTextFieldColors()
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        label = { Text("Username") },
                        singleLine = true,
                        enabled = forgotState !is ForgotPasswordState.Loading,
                        shape = RoundedCornerShape(10.dp),
                        colors = fpInput,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(
                            selected = mode == "secret",
                            onClick = { mode = "secret" },
                            label = { Text("Secret question", fontSize = 11.sp) }
                        )
                        FilterChip(
                            selected = mode == "email",
                            onClick = { mode = "email" },
                            label = { Text("Email code", fontSize = 11.sp) }
                        )
                    }
                    Spacer(Modifier.height(10.dp))

                    if (mode == "secret") {
                        if (!secretQuestionHint.isNullOrBlank()) {
                            Text(
                                "Question: $secretQuestionHint",
                                fontSize = 11.sp,
                                color = scheme.onSurfaceVariant,
                                modifier = Modifier.padding(bottom = 6.dp)
                            )
                        }
                        OutlinedTextField(
                            value = secretAnswer,
                            onValueChange = { secretAnswer = it },
                            label = { Text("Answer") },
                            singleLine = true,
                            enabled = forgotState !is ForgotPasswordState.Loading,
                            shape = RoundedCornerShape(10.dp),
                            colors = fpInput,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(8.dp))
                    } else {
                        // `emailStatus` is a delegated `var`, so a smart cast is impossible and
                        // `!!` is used after the null check.
                        if (emailStatus != null) {
                            Text(
                                emailStatus!!,
                                fontSize = 11.sp,
                                color = scheme.onSurfaceVariant,
                                modifier = Modifier.padding(bottom = 6.dp)
                            )
                        }
                        // The blank check repeats the `enabled` guard. The username is sent
                        // untrimmed here, while the hint lookup uses the trimmed value.
                        Button(
                            onClick = {
                                if (username.isBlank()) {
                                    emailStatus = "Enter your username first."
                                    return@Button
                                }
                                emailSending = true
                                emailStatus = "Sending…"
                                viewModel.sendResetEmail(
                                    context = context,
                                    username = username,
                                    onSuccess = {
                                        emailSending = false
                                        emailStatus = "Check your inbox for a 6-digit code."
                                        codeSent = true
                                    },
                                    onError = {
                                        emailSending = false
                                        emailStatus = it.take(120)
                                    }
                                )
                            },
                            enabled = !emailSending && username.isNotBlank(),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = scheme.primary,
                                contentColor = scheme.onPrimary
                            )
                        ) {
                            // The spinner shows only for the first send. During a resend the
                            // button stays disabled but still reads "Resend code".
                            if (emailSending && !codeSent) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = scheme.onPrimary
                                )
                            } else {
                                Text(if (codeSent) "Resend code" else "Send code to email", fontSize = 12.sp)
                            }
                        }
                        // The code field appears only after a successful send, and it stays
                        // visible if a later resend fails.
                        if (codeSent) {
                            Spacer(Modifier.height(8.dp))
                            // An edit that would go past 6 characters is dropped entirely rather
                            // than truncated. Pasting a 7-character string therefore leaves the
                            // previous value in place.
                            OutlinedTextField(
                                value = emailCode,
                                onValueChange = { if (it.length <= 6) emailCode = it },
                                label = { Text("6-digit code") },
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp),
                                colors = fpInput,
                                modifier = Modifier.fillMaxWidth()
                            )
                            Spacer(Modifier.height(6.dp))
                        }
                    }

                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                        value = newPassword,
                        onValueChange = { newPassword = it },
                        label = { Text("New password (min 8 chars)") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = forgotState !is ForgotPasswordState.Loading,
                        shape = RoundedCornerShape(10.dp),
                        colors = fpInput,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    // The error outline appears only once something has been typed here, so an
                    // untouched field is not flagged.
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it },
                        label = { Text("Re-enter new password") },
                        singleLine = true,
                        visualTransformation = if (confirmPasswordVisible) {
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        },
                        trailingIcon = {
                            IconButton(onClick = { confirmPasswordVisible = !confirmPasswordVisible }) {
                                Icon(
                                    imageVector = if (confirmPasswordVisible) {
                                        Icons.Default.VisibilityOff
                                    } else {
                                        Icons.Default.Visibility
                                    },
                                    contentDescription = if (confirmPasswordVisible) "Hide password" else "Show password",
                                    tint = scheme.primary
                                )
                            }
                        },
                        enabled = forgotState !is ForgotPasswordState.Loading,
                        isError = confirmPassword.isNotEmpty() && !passwordsMatch,
                        shape = RoundedCornerShape(10.dp),
                        colors = fpInput,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        confirmButton = {
            if (success) {
                TextButton(onClick = onDismiss) {
                    Text("OK", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                }
            } else {
                // The mode alone picks the reset path. Values typed under the other mode are kept
                // but not sent.
                Button(
                    onClick = {
                        if (mode == "email") {
                            viewModel.resetPasswordWithEmailCode(
                                username = username,
                                code = emailCode,
                                newPassword = newPassword
                            )
                        } else {
                            viewModel.resetPasswordWithSecret(
                                username = username,
                                secretAnswer = secretAnswer,
                                newPassword = newPassword
                            )
                        }
                    },
                    enabled = if (mode == "email") canSubmitCode else canSubmitSecret,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    // The label switches to a spinner while Loading. `canSubmit*` keeps the button
                    // disabled during that time.
                    if (forgotState is ForgotPasswordState.Loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    } else {
                        Text("Reset Password")
                    }
                }
            }
        },
        dismissButton = {
            if (!success) {
                // The Cancel button is hidden after success, so the dialog closes through OK or
                // outside dismissal.
                TextButton(onClick = onDismiss) {
                    Text("Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    )
}
