package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.ui.viewmodels.AuthState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sizes for the sign-in button and error text. Names ending in DP are used as dp, those ending in
 * SP as sp.
 */
private const val DEFAULT_LOGIN_PROGRESS_INDICATOR_SIZE_DP = 24

private const val DEFAULT_LOGIN_BUTTON_TEXT_SIZE_SP = 16

private const val DEFAULT_LOGIN_BUTTON_TEXT_LETTER_SPACING_SP = 1

private const val DEFAULT_LOGIN_ERROR_MESSAGE_HORIZONTAL_PADDING_DP = 16

private const val DEFAULT_LOGIN_ERROR_MESSAGE_VERTICAL_PADDING_DP = 12

private fun onUsernameChange(username: MutableState<String>, newValue: String) {
    setUsername(username, newValue)
}

private fun onUsernameFocusChange(
    coroutineScope: CoroutineScope,
    usernameBringIntoView: BringIntoViewRequester,
    state: FocusState,
) {
    if (state.isFocused) {
        // bringIntoView is a suspend call, so it needs a coroutine. It fires only when the field
        // gains focus; losing focus scrolls nothing.
        coroutineScope.launch {
            usernameBringIntoView.bringIntoView()
        }
    }
}

@Composable
private fun FlowRowScope.RememberedUsernameChips(
    rememberedUsernames: State<List<String>>,
    colorScheme: androidx.compose.material3.ColorScheme,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    // Quick-pick chips for at most three remembered usernames; picking one clears the password.
    rememberedUsernamesValue(rememberedUsernames).take(3).forEach { savedUser ->
        FilterChip(
            selected = usernameValue(username) == savedUser,
            onClick = {
                setUsername(username, savedUser)
                setPassword(password, "")
            },
            label = {
                Text(
                    savedUser,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            shape = RoundedCornerShape(10.dp),
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = colorScheme.primary.copy(alpha = 0.1f),
                selectedLabelColor = colorScheme.primary,
            ),
        )
    }
}

private fun onPasswordChange(
    password: MutableState<String>,
    newValue: String,
) {
    setPassword(password, newValue)
}

private fun onPasswordFocusChange(
    coroutineScope: CoroutineScope,
    passwordBringIntoView: BringIntoViewRequester,
    state: FocusState,
) {
    if (state.isFocused) {
        // Same rule as the username field: scroll the password field into view only on gaining
        // focus.
        coroutineScope.launch {
            passwordBringIntoView.bringIntoView()
        }
    }
}

private fun onSignInClick(
    viewModel: AuthViewModel,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    // The current field values are passed as they stand. Nothing here trims them or rejects empty
    // input.
    viewModel.login(usernameValue(username), passwordValue(password))
}

@Composable
private fun RowScope.SignInButtonContent(authState: State<AuthState>) {
    // While a login is loading, the label is swapped for a white spinner of the fixed indicator
    // size, so the button keeps its content slot.
    if (authStateValue(authState) is AuthState.Loading) {
        CircularProgressIndicator(
            modifier =
                Modifier
                    .size(DEFAULT_LOGIN_PROGRESS_INDICATOR_SIZE_DP.dp),
            color = Color.White,
        )
    } else {
        Text(
            "SIGN IN",
            fontSize =
                DEFAULT_LOGIN_BUTTON_TEXT_SIZE_SP.sp,
            fontWeight = FontWeight.Black,
            letterSpacing =
                DEFAULT_LOGIN_BUTTON_TEXT_LETTER_SPACING_SP.sp,
        )
    }
}

@Composable
private fun ErrorMessageText(
    authState: State<AuthState>,
    colorScheme: androidx.compose.material3.ColorScheme,
) {
    // Callers must show this only while the state is AuthState.Error. Any other state makes the
    // cast throw instead of rendering.
    Text(
        text = (authStateValue(authState) as AuthState.Error).message,
        modifier =
            Modifier
                .padding(
                    horizontal =
                        DEFAULT_LOGIN_ERROR_MESSAGE_HORIZONTAL_PADDING_DP.dp,
                    vertical =
                        DEFAULT_LOGIN_ERROR_MESSAGE_VERTICAL_PADDING_DP.dp,
                ),
        color = colorScheme.error,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}

private fun onForgotUserIdClick(showForgotUserId: MutableState<Boolean>) {
    // Setting this flag to true opens the forgot-user-ID dialog. Its dismiss handler sets it back
    // to false.
    setShowForgotUserId(showForgotUserId, true)
}

@Composable
private fun RowScope.ForgotUserIdText(colorScheme: androidx.compose.material3.ColorScheme) {
    Text(
        "Forgot user ID?",
        color = colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
}

private fun onForgotPasswordClick(showForgotPassword: MutableState<Boolean>) {
    setShowForgotPassword(showForgotPassword, true)
}

@Composable
private fun RowScope.ForgotPasswordText(colorScheme: androidx.compose.material3.ColorScheme) {
    Text(
        "Forgot password?",
        color = colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun RowScope.CreateAccountText(
    isMono: Boolean,
    colorScheme: androidx.compose.material3.ColorScheme,
) {
    // In mono mode the link follows the theme's primary color. Otherwise it uses a fixed color
    // that ignores the color scheme.
    Text(
        "Create a new account",
        color = if (isMono) colorScheme.primary else Color(0xFF0F1F47),
        fontWeight = FontWeight.Bold,
    )
}

private fun dismissServerWakeMessage(viewModel: AuthViewModel) {
    // Clearing the server-wake message is left entirely to the view model.
    viewModel.dismissServerWake()
}

private fun onForgotUserIdDismiss(showForgotUserId: MutableState<Boolean>) {
    setShowForgotUserId(showForgotUserId, false)
}

private fun onUsernameChangeInDialog(
    username: MutableState<String>,
    newValue: String,
) {
    // Edits made inside the dialog write to the same username state as the main field, so both
    // show the same text.
    setUsername(username, newValue)
}

private fun onForgotPasswordDismiss(
    viewModel: AuthViewModel,
    showForgotPassword: MutableState<Boolean>,
) {
    // Dismissing this dialog also clears the view model's forgot-password state. The user-ID
    // dialog's dismissal hides it without any such reset.
    setShowForgotPassword(showForgotPassword, false)
    viewModel.resetForgotPasswordState()
}
