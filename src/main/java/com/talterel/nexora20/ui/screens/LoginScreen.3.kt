package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.viewmodels.AuthState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.CoroutineScope

// Content of the login card: credential fields, sign-in button, error card and account links.
@Composable
private fun LoginFormContent(
    scheme: ColorScheme,
    usernameBringIntoView: BringIntoViewRequester,
    scope: CoroutineScope,
    passwordBringIntoView: BringIntoViewRequester,
    isMono: Boolean,
    viewModel: AuthViewModel,
    onNavigateToSignUp: () -> Unit,
    username: MutableState<String>,
    rememberedUsernames: State<List<String>>,
    password: MutableState<String>,
    authState: State<AuthState>,
    serverWaking: State<Boolean>,
    showForgotUserId: MutableState<Boolean>,
    showForgotPassword: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Welcome Back",
            modifier = Modifier.align(Alignment.Start),
            color = scheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )

        Text(
            "Sign in to continue to your workspace",
            modifier = Modifier
                .align(Alignment.Start)
                .padding(top = 4.dp),
            color = scheme.onSurface.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall
        )

        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = username.value,
            onValueChange = { onUsernameValueChange(username, it) },
            modifier = Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(usernameBringIntoView)
                .onFocusEvent {
                    // The requester passed here must be the same instance attached by
                    // bringIntoViewRequester above, or the focus handler would act on a different
                    // node.
                    onUsernameFocusChanged(scope, usernameBringIntoView, it)
                },
            label = usernameLabel,
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = scheme.primary,
                unfocusedBorderColor = scheme.outline.copy(alpha = 0.7f),
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color(0xFFF3F5F9)
            )
        )

        // Remembered username chips
        if (rememberedUsernames.value.isNotEmpty()) {
            // This spacer sits inside the check so an empty remembered list leaves no extra 12dp
            // gap above the password spacing.
            Spacer(Modifier.height(12.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chips get the username and password holders themselves, not their values, so
                // the chips can change both fields directly.
                rememberedUsernameChips(
                    rememberedUsernames = rememberedUsernames,
                    scheme = scheme,
                    username = username,
                    password = password
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Colours and shape match the username field, so change both together to keep the two
        // inputs looking the same.
        OutlinedTextField(
            value = password.value,
            onValueChange = { onPasswordValueChange(password, it) },
            modifier = Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(passwordBringIntoView)
                .onFocusEvent {
                    // Same pairing as the username field: this handler gets the requester attached
                    // to this field, not the username one.
                    onPasswordFocusChanged(scope, passwordBringIntoView, it)
                },
            label = passwordLabel,
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = scheme.primary,
                unfocusedBorderColor = scheme.outline.copy(alpha = 0.7f),
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color(0xFFF3F5F9)
            )
        )

        Spacer(Modifier.height(24.dp))

        // Disable sign-in while a request is in-flight or a field is blank
        val signInEnabled = authState.value !is AuthState.Loading &&
                username.value.isNotBlank() &&
                password.value.isNotBlank()

        // Enablement is recomputed on every recomposition from current state, so the button
        // re-enables as soon as the state leaves Loading. A whitespace-only entry counts as blank
        // and keeps it disabled.
        Button(
            onClick = { onSignInClick(viewModel, username, password) },
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            enabled = signInEnabled,
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isMono) scheme.primary else Color(0xFF0F1F47),
                contentColor = Color.White
            )
        ) {
            // The Button's RowScope is passed on so the content can use row-only modifiers.
            AuthButtonContent(authState, this)
        }

        // Hide error card while the server is waking up
        if (authState.value is AuthState.Error && !serverWaking.value) {
            // Both conditions are read on each recomposition, so an Error held while the server is
            // waking shows this card once the waking flag clears.
            Surface(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = scheme.error.copy(alpha = 0.1f),
                border = BorderStroke(1.dp, scheme.error.copy(alpha = 0.2f))
            ) {
                ErrorCardContent(scheme, authState)
            }
        }

        // ── Forgot password / Forgot user ID ──────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both links have weight 1f, so each gets half the row whatever its label length.
            TextButton(
                onClick = { showForgotUserId.value = true },
                modifier = Modifier.weight(1f)
            ) {
                ForgotUserIdLabel(scheme, this)
            }
            TextButton(
                onClick = { showForgotPassword.value = true },
                modifier = Modifier.weight(1f)
            ) {
                ForgotPasswordLabel(scheme, this)
            }
        }

        // ── Sign up ────────────────────────────────────────────────────────
        Spacer(Modifier.height(8.dp))
        Text(
            "New to NEXORA?",
            color = scheme.onSurface.copy(alpha = 0.55f),
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(8.dp))
        // The sign-up border follows isMono in the same way as the sign-in button's fill: primary
        // in mono mode, a fixed colour otherwise.
        OutlinedButton(
            onClick = onNavigateToSignUp,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(18.dp),
            border = BorderStroke(
                1.5.dp,
                if (isMono) scheme.primary else Color(0xFFD4AF37)
            )
        ) {
            SignUpLabel(isMono, scheme, this)
        }
    }
}
