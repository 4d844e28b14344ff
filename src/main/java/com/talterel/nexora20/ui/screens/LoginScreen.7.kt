package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.ui.viewmodels.ForgotPasswordState

// Body of the forgot-password dialog: the recovery method chips, the username, secret
// answer or email code fields, the new-password fields, and the status and error messages.
@Composable
fun ForgotPasswordDialogContent(
        isSuccess: Boolean,
        scheme: ColorScheme,
        viewModel: AuthViewModel,
        passwordsMatch: Boolean,
        stateDelegate: State<ForgotPasswordState>,
        modeDelegate: MutableState<String>,
        usernameDelegate: MutableState<String>,
        secretQuestionHintDelegate: MutableState<String?>,
        secretAnswerDelegate: MutableState<String>,
        emailSendingDelegate: MutableState<Boolean>,
        emailStatusDelegate: MutableState<String?>,
        codeSentDelegate: MutableState<Boolean>,
        emailCodeDelegate: MutableState<String>,
        newPasswordDelegate: MutableState<String>,
        confirmPasswordDelegate: MutableState<String>,
        confirmPasswordVisibleDelegate: MutableState<Boolean>
) {
        Column() {
                // On success the form is replaced entirely, and no inputs or error text are shown.
                if (isSuccess) {
                        val state = stateDelegate.value
                        // isSuccess must only be true while the state is
                        // ForgotPasswordState.Success; otherwise this cast throws
                        // ClassCastException.
                        Text(text = (state as ForgotPasswordState.Success).message, color = scheme.primary)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(text = "You can sign in now with your new password.", style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
                } else {
                        Text(text = "Use the secret question from signup, or email yourself a 6-digit code.", style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
                        Spacer(modifier = Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The chips write the literal keys "secret" and "email", which
                                // must match the comparisons here and in the branch below. With
                                // any other value, neither chip appears selected.
                                FilterChip(
                                        selected = modeDelegate.value == "secret",
                                        onClick = { modeDelegate.value = "secret" },
                                        label = { Text("Secret question") }
                                )
                                FilterChip(
                                        selected = modeDelegate.value == "email",
                                        onClick = { modeDelegate.value = "email" },
                                        label = { Text("Email code") }
                                )
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        OutlinedTextField(
                                value = usernameDelegate.value,
                                onValueChange = { usernameDelegate.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Username") },
                                singleLine = true
                        )
                        // Only "secret" selects this branch; any other mode value, including one
                        // neither chip sets, shows the email-code fields.
                        if (modeDelegate.value == "secret") {
                                val sequence = secretQuestionHintDelegate.value
                                if (!sequence.isNullOrBlank()) {
                                        Spacer(modifier = Modifier.height(10.dp))
                                        // The null-or-blank check ran on sequence, which holds the
                                        // same state value read in this composition, so the
                                        // assertion here cannot see null.
                                        Text(text = secretQuestionHintDelegate.value!!, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                        Text(text = "Don't know the answer, or never set one? Use the email code, or ask your company admin.", style = MaterialTheme.typography.bodySmall)
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                                OutlinedTextField(
                                        value = secretAnswerDelegate.value,
                                        onValueChange = { secretAnswerDelegate.value = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("Secret answer") },
                                        visualTransformation = PasswordVisualTransformation(),
                                        singleLine = true
                                )
                        } else {
                                Spacer(modifier = Modifier.height(10.dp))
                                // The button is disabled when the username is blank, while a send
                                // is in flight, or while a reset is loading, so one tap cannot
                                // start overlapping sends.
                                TextButton(
                                        onClick = {
                                                sendEmailResetCode(viewModel, emailSendingDelegate, emailStatusDelegate, usernameDelegate, codeSentDelegate)
                                        },
                                        enabled = usernameDelegate.value.isNotBlank() &&
                                                !emailSendingDelegate.value &&
                                                stateDelegate.value !is ForgotPasswordState.Loading
                                ) {
                                        Text(
                                                when {
                                                        // Sending is checked before codeSent, so a resend in
                                                        // progress shows "Sending code…" rather than "Resend
                                                        // code".
                                                        emailSendingDelegate.value -> "Sending code…"
                                                        codeSentDelegate.value -> "Resend code"
                                                        else -> "Email me a code"
                                                }
                                        )
                                }
                                val emailStatus = emailStatusDelegate.value
                                if (!emailStatus.isNullOrBlank()) {
                                        Spacer(modifier = Modifier.height(6.dp))
                                        // The status line shows both outcomes: primary color once
                                        // a code has been sent, error color otherwise.
                                        Text(text = emailStatusDelegate.value!!, style = MaterialTheme.typography.bodySmall, color = if (codeSentDelegate.value) scheme.primary else scheme.error)
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                                OutlinedTextField(
                                        value = emailCodeDelegate.value,
                                        onValueChange = { emailCodeDelegate.value = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("6-digit code") },
                                        singleLine = true
                                )
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                        // The new-password field is always masked. The Show/Hide toggle below only
                        // affects the confirm field.
                        OutlinedTextField(
                                value = newPasswordDelegate.value,
                                onValueChange = { newPasswordDelegate.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("New password") },
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        // The confirm text is read once so the field and its error flag use the
                        // same value.
                        val value = confirmPasswordDelegate.value
                        // Flag a mismatch only once the user has typed something.
                        val isError = value.isNotBlank() && !passwordsMatch
                        // passwordsMatch comes from the caller; this field only decides when a
                        // mismatch is shown.
                        OutlinedTextField(
                                value = value,
                                onValueChange = { confirmPasswordDelegate.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Confirm new password") },
                                trailingIcon = {
                                        TextButton(onClick = { confirmPasswordVisibleDelegate.value = !confirmPasswordVisibleDelegate.value }) {
                                                // The label names the action, so it reads "Hide"
                                                // while the text is visible.
                                                Text(if (confirmPasswordVisibleDelegate.value) "Hide" else "Show")
                                        }
                                },
                                isError = isError,
                                visualTransformation = if (confirmPasswordVisibleDelegate.value) VisualTransformation.None else PasswordVisualTransformation(),
                                singleLine = true
                        )
                        // Only Error states show a message here. Loading shows nothing in this
                        // block and only disables the send button.
                        if (stateDelegate.value is ForgotPasswordState.Error) {
                                Spacer(modifier = Modifier.height(10.dp))
                                // The state is read again and cast explicitly because State.value
                                // is an interface property, so Kotlin cannot smart-cast it from
                                // the check above.
                                val errorState = stateDelegate.value
                                Text(text = (errorState as ForgotPasswordState.Error).message, color = scheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        // This hint shows in both recovery modes.
                        Text(text = "No secret question yet? Set one from Settings → My profile after signing in.", modifier = Modifier.padding(top = 10.dp), color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
        }
}
