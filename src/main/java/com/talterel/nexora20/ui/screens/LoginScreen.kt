package com.talterel.nexora20.ui.screens

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.ui.theme.LocalIsMonochromeTheme
import com.talterel.nexora20.ui.util.GlassConfirmTone
import com.talterel.nexora20.ui.util.GlassAlertDialog
import com.talterel.nexora20.ui.util.ServerWakeOverlay
import com.talterel.nexora20.ui.viewmodels.AuthState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.ui.focus.FocusState
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.input.VisualTransformation
import com.talterel.nexora20.ui.viewmodels.ForgotPasswordState

@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onLoginSuccess: () -> Unit,
    onNavigateToSignUp: () -> Unit = {}
) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var prefilled by remember { mutableStateOf(false) }
    var showExitConfirm by remember { mutableStateOf(false) }
    var showForgotPassword by remember { mutableStateOf(false) }
    var showForgotUserId by remember { mutableStateOf(false) }

    // Each StateFlow is read as Compose state, so any emission recomposes the screen.
    val authState by viewModel.authState.collectAsState()
    val rememberedUsernames by viewModel.rememberedUsernames.collectAsState()
    val lastUsername by viewModel.lastUsername.collectAsState()
    val serverWaking by viewModel.serverWaking.collectAsState()
    val serverWakeHint by viewModel.serverWakeHint.collectAsState()
    val serverWakeElapsedSec by viewModel.serverWakeElapsedSec.collectAsState()

    val colorScheme = MaterialTheme.colorScheme
    val isMono = LocalIsMonochromeTheme.current
    val context = LocalContext.current
    // If the context is not an Activity, activity is null and the Exit action skips finish().
    val activity = context as? Activity
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    val usernameBringIntoView = remember { BringIntoViewRequester() }
    val passwordBringIntoView = remember { BringIntoViewRequester() }

    // Back is always intercepted on this screen and only opens the exit confirmation. It never
    // pops or closes anything directly.
    BackHandler { showExitConfirm = true }

    // Both the outside dismiss and the Cancel button only hide the dialog.
    if (showExitConfirm) {
        GlassAlertDialog(
            onDismissRequest = { showExitConfirm = false },
            title = "Exit Nexora?",
            text = "Are you sure you want to close the app?",
            confirmLabel = "Exit",
            dismissLabel = "Cancel",
            confirmTone = GlassConfirmTone.Primary,
            onConfirm = { activity?.finish() },
            onDismiss = { showExitConfirm = false }
        )
    }

    // Pre-fill the field once with the last used username, as long as the
    // user has not typed anything yet.
    LaunchedEffect(lastUsername) {
        // prefilled stays false while the user has typed something, so a later lastUsername
        // emission can still fill the field if it is empty by then. Once set, only onRemove turns
        // it back off. onClear turns it on.
        if (!prefilled) {
            val latest = lastUsername
            // A null or blank lastUsername never overwrites the field. A non-blank one only fills
            // an empty field, so typed text is kept.
            if (!latest.isNullOrBlank() && username.isBlank()) {
                username = latest
                prefilled = true
            }
        }
    }

    // verticalGradient spreads the stops evenly from top to bottom. The mono list has three stops
    // and the other list has four.
    val baseGradient = if (isMono) {
        listOf(
            Color(0xFFEDEDED),
            Color(0xFFF5F5F5),
            Color(0xFFE0E0E0)
        )
    } else {
        listOf(
            Color(0xFF0F1F47),
            Color(0xFF1B2D5E),
            Color(0xFFF4EFE6),
            Color(0xFFF7F3EC)
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(baseGradient)),
        contentAlignment = Alignment.TopStart
    ) {
        // Ambient glow
        Box(
            modifier = Modifier
                .size(400.dp)
                .align(Alignment.TopStart)
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            if (isMono) Color(0xFF888888).copy(alpha = 0.18f)
                            else Color(0xFFD4AF37).copy(alpha = 0.18f),
                            Color.Transparent
                        )
                    )
                )
        )

        // The inset and IME paddings come before verticalScroll, so the scroll viewport shrinks to
        // the area above the keyboard. The trailing padding sits inside the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(24.dp))

            // Logo
            Surface(
                modifier = Modifier.size(88.dp),
                shape = RoundedCornerShape(28.dp),
                color = if (isMono) colorScheme.primary else Color(0xFFD4AF37),
                shadowElevation = 12.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    if (isMono) {
                        // B&W: clean geometric "N"
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.White)
                                .padding(4.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "N",
                                color = colorScheme.primary,
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    } else {
                        Icon(
                            imageVector = Icons.Default.Hub,
                            contentDescription = "Nexora",
                            tint = Color.White,
                            modifier = Modifier.size(44.dp)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = "NEXORA",
                style = MaterialTheme.typography.headlineLarge,
                color = if (isMono) colorScheme.onBackground else Color.White,
                fontWeight = FontWeight.Black
            )
            Text(
                text = "BILLING · DISTRIBUTION · FIELD TEAM",
                style = MaterialTheme.typography.labelMedium,
                color = if (isMono) colorScheme.onBackground.copy(alpha = 0.4f) else Color(0xFFD4AF37),
                letterSpacing = 2.sp
            )

            Spacer(modifier = Modifier.height(28.dp))

            // Glass card
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(32.dp),
                color = Color.White.copy(alpha = 0.80f),
                shadowElevation = 16.dp,
                border = BorderStroke(1.dp, Color.White)
            ) {
                Column(
                    modifier = Modifier.padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(
                        text = "Welcome back",
                        style = MaterialTheme.typography.titleLarge,
                        color = if (isMono) colorScheme.primary else Color(0xFFD4AF37),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        text = "Sign in to continue",
                        style = MaterialTheme.typography.bodySmall,
                        color = colorScheme.onSurface.copy(alpha = 0.45f),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )

                    Spacer(modifier = Modifier.height(4.dp))

                    // onSelect blanks the password so one typed for another account is not sent
                    // with the newly picked username. Resetting prefilled in onRemove does not
                    // rerun the effect by itself. The effect only runs again when lastUsername
                    // emits a different value.
                    RememberedUsernameField(
                        value = username,
                        onValueChange = { username = it },
                        label = "Username",
                        leadingIcon = Icons.Default.Person,
                        colorScheme = colorScheme,
                        bringIntoViewRequester = usernameBringIntoView,
                        onFieldFocused = {
                            coroutineScope.launch {
                                // bringIntoView suspends, so it runs in the screen's scope. It
                                // scrolls the column until the focused username field is visible
                                // above the keyboard.
                                usernameBringIntoView.bringIntoView()
                            }
                        },
                        rememberedUsernames = rememberedUsernames,
                        onSelect = { selected ->
                            username = selected
                            password = ""
                        },
                        onRemove = { victim ->
                            viewModel.removeRememberedUsername(victim)
                            // Empty the field if it holds the removed username.
                            if (username == victim) username = ""
                            // Allow auto-prefill again.
                            prefilled = false
                        },
                        // Clearing empties the form and suppresses auto-prefill
                        // so the field stays empty.
                        onClear = {
                            username = ""
                            password = ""
                            prefilled = true
                        }
                    )

                    PasswordField(
                        value = password,
                        onValueChange = { password = it },
                        bringIntoViewRequester = passwordBringIntoView,
                        onFieldFocused = {
                            coroutineScope.launch {
                                // This does the same for the password field. Without it the
                                // keyboard can cover the field while the user types.
                                passwordBringIntoView.bringIntoView()
                            }
                        },
                        onForgotPassword = { showForgotPassword = true },
                        onForgotUserId = { showForgotUserId = true },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            if (authState !is AuthState.Loading && username.isNotBlank() && password.isNotBlank()) {
                                viewModel.login(username, password)
                            }
                        })
                    )

                    AnimatedVisibility(
                        visible = authState is AuthState.Error,
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        // During the fade-out authState has already left Error, so errMsg falls
                        // back to an empty string. The blank check then keeps an empty tinted
                        // surface from being drawn.
                        val errMsg = (authState as? AuthState.Error)?.message ?: ""
                        if (errMsg.isNotBlank()) {
                            // The match is case-insensitive and on substrings. For example,
                            // "Network timeout" or "backend offline" both get the fixed connection
                            // message in place of the server text. Any other message is shown as
                            // is.
                            val isConnectionError = errMsg.contains("Cannot connect", ignoreCase = true) ||
                                    errMsg.contains("offline", ignoreCase = true) ||
                                    errMsg.contains("backend", ignoreCase = true) ||
                                    errMsg.contains("network", ignoreCase = true)
                            Surface(
                                color = if (isMono) colorScheme.error.copy(alpha = 0.08f) else Color(0xFFE53935).copy(alpha = 0.08f),
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                if (isConnectionError) {
                                    Row(
                                        modifier = Modifier.padding(12.dp),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(Icons.Default.WifiOff, contentDescription = null, tint = colorScheme.error, modifier = Modifier.size(16.dp))
                                        Text("Cannot connect to server. Check your internet connection.", color = colorScheme.error, style = MaterialTheme.typography.bodySmall)
                                    }
                                } else {
                                    Text(errMsg, color = colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(12.dp))
                                }
                            }
                        }
                    }

                    // The button is disabled while the state is Loading or a field is blank, so tapping again
                    // cannot start a second login call from here.
                    GradientButton(
                        text = "Sign In",
                        onClick = { viewModel.login(username, password) },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Login,
                        isLoading = authState is AuthState.Loading,
                        enabled = authState !is AuthState.Loading && username.isNotBlank() && password.isNotBlank()
                    )

                    TextButton(
                        onClick = onNavigateToSignUp,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) {
                        Text(
                            "New here? ",
                            color = colorScheme.onSurface.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            "Request Access",
                            color = if (isMono) colorScheme.primary else Color(0xFFD4AF37),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            
            // Together with the next spacer this adds 144dp of scrollable space below the card.
            Spacer(modifier = Modifier.height(24.dp))
            Spacer(modifier = Modifier.height(120.dp))
        }

        // The overlay is the last child of the Box, so it is drawn above the whole form. Cancel is
        // passed to the view model.
        ServerWakeOverlay(
            serverWaking,
            serverWakeHint,
            serverWakeElapsedSec,
            onDismiss = { viewModel.dismissServerWake() }
        )
    }
    // The dialogs sit outside the Box, so they are not laid out inside the scrolled column. A user
    // id found here replaces the field text but leaves prefilled as it is.
    if (showForgotUserId) {
        ForgotUserIdDialog(
            onDismiss = { showForgotUserId = false },
            onFound = { found -> username = found }
        )
    }

    if (showForgotPassword) {
        // This receives the username as it is at this composition. Later edits pass the new value
        // on recomposition.
        ForgotPasswordDialog(
            viewModel = viewModel,
            initialUsername = username,
            onDismiss = { showForgotPassword = false; viewModel.resetForgotPasswordState() }
        )
    }

    // Navigate on success
    LaunchedEffect(authState) {
        if (authState is AuthState.Success) {
            onLoginSuccess()
        }
    }
}

/**
 * Reading .value inside a composable subscribes that scope to the state, and writing it schedules
 * recomposition of every reader.
 */
private fun usernameValue(username: MutableState<String>): String = username.value

private fun setUsername(
    username: MutableState<String>,
    value: String
) { username.value = value }

private fun passwordValue(password: MutableState<String>): String = password.value

private fun setPassword(
    password: MutableState<String>,
    value: String
) { password.value = value }

private fun writePrefilled(
    prefilled: MutableState<Boolean>,
    value: Boolean
) { prefilled.value = value }

private fun readPrefilled(prefilled: MutableState<Boolean>): Boolean = prefilled.value

private fun readShowExitConfirm(showExitConfirm: MutableState<Boolean>): Boolean = showExitConfirm.value

private fun writeShowExitConfirm(
    showExitConfirm: MutableState<Boolean>,
    value: Boolean
) { showExitConfirm.value = value }

private fun readShowForgotPassword(showForgotPassword: MutableState<Boolean>): Boolean = showForgotPassword.value

private fun setShowForgotPassword(
    showForgotPassword: MutableState<Boolean>,
    value: Boolean
) { showForgotPassword.value = value }

private fun readShowForgotUserId(showForgotUserId: MutableState<Boolean>): Boolean = showForgotUserId.value

private fun setShowForgotUserId(
    showForgotUserId: MutableState<Boolean>,
    value: Boolean
) { showForgotUserId.value = value }

/**
 * These take read-only State, so this file can only observe these values, never set them.
 */
private fun authStateValue(authState: State<AuthState>): AuthState = authState.value

private fun rememberedUsernamesValue(rememberedUsernames: State<List<String>>): List<String> = rememberedUsernames.value

private fun readLastUsername(lastUsername: State<String>): String = lastUsername.value

private fun readServerWaking(serverWaking: State<Boolean>): Boolean = serverWaking.value

private fun readServerWakeHint(serverWakeHint: State<String>): String = serverWakeHint.value

private fun readServerWakeElapsedSec(serverWakeElapsedSec: State<Long>): Long = serverWakeElapsedSec.value

private val usernameLabel: @Composable () -> Unit = { Text("Username") }

private val passwordLabel: @Composable () -> Unit = { Text("Password") }

/**
 * Has no effect.
 */
private fun unitAction() {
    Unit
}

// Centered "NX" logo mark; white in monochrome mode.
@Composable
private fun logoBoxContent(isMono: Boolean) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            "NX",
            style         = MaterialTheme.typography.headlineLarge,
            fontWeight    = FontWeight.Black,
            color         = if (isMono) Color.White else Color(0xFF0F1F47),
            letterSpacing = (-2).sp
        )
    }
}

private fun showExitConfirmTrue(showExitConfirm: MutableState<Boolean>) { showExitConfirm.value = true }

private fun showExitConfirmFalse(showExitConfirm: MutableState<Boolean>) { showExitConfirm.value = false }

/**
 * A null activity is a no-op because of the safe call; otherwise the host activity is closed.
 */
private fun finishActivity(activity: Activity?) { activity?.finish() }

/**
 * Same effect as showExitConfirmFalse; both only clear the flag, so the dialog hides on the next
 * recomposition.
 */
private fun dismissExitConfirm(showExitConfirm: MutableState<Boolean>) { showExitConfirm.value = false }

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
            onValueChange = { onUsernameChange(username, it) },
            modifier = Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(usernameBringIntoView)
                .onFocusEvent {
                    // The requester passed here must be the same instance attached by
                    // bringIntoViewRequester above, or the focus handler would act on a different
                    // node.
                    onUsernameFocusChange(scope, usernameBringIntoView, it)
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
                RememberedUsernameChips(
                    rememberedUsernames = rememberedUsernames,
                    colorScheme = scheme,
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
            onValueChange = { onPasswordChange(password, it) },
            modifier = Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(passwordBringIntoView)
                .onFocusEvent {
                    // Same pairing as the username field: this handler gets the requester attached
                    // to this field, not the username one.
                    onPasswordFocusChange(scope, passwordBringIntoView, it)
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
            SignInButtonContent(authState)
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
                ErrorMessageText(authState, scheme)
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
                ForgotUserIdText(scheme)
            }
            TextButton(
                onClick = { showForgotPassword.value = true },
                modifier = Modifier.weight(1f)
            ) {
                ForgotPasswordText(scheme)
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
            CreateAccountText(isMono, scheme)
        }
    }
}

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
                    val fpInput = com.talterel.nexora20.ui.util.glassTextFieldColors()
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
                            viewModel.forgotPassword(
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

// Body of the forgot-password dialog: the recovery method chips, the username, secret
// answer or email code fields, the new-password fields, and the status and error messages.
@Composable
fun ForgotPasswordDialogContent(
        isSuccess: Boolean,
        scheme: ColorScheme,
        viewModel: AuthViewModel,
        passwordsMatch: Boolean,
        forgotState: State<ForgotPasswordState>,
        modeState: MutableState<String>,
        usernameState: MutableState<String>,
        secretQuestionHintState: MutableState<String?>,
        secretAnswerState: MutableState<String>,
        emailSendingState: MutableState<Boolean>,
        emailStatusState: MutableState<String?>,
        codeSentState: MutableState<Boolean>,
        emailCodeState: MutableState<String>,
        newPasswordState: MutableState<String>,
        confirmPasswordState: MutableState<String>,
        confirmPasswordVisibleState: MutableState<Boolean>
) {
        Column() {
                // On success the form is replaced entirely, and no inputs or error text are shown.
                if (isSuccess) {
                        val state = forgotState.value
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
                                        selected = modeState.value == "secret",
                                        onClick = { modeState.value = "secret" },
                                        label = { Text("Secret question") }
                                )
                                FilterChip(
                                        selected = modeState.value == "email",
                                        onClick = { modeState.value = "email" },
                                        label = { Text("Email code") }
                                )
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        OutlinedTextField(
                                value = usernameState.value,
                                onValueChange = { usernameState.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Username") },
                                singleLine = true
                        )
                        // Only "secret" selects this branch; any other mode value, including one
                        // neither chip sets, shows the email-code fields.
                        if (modeState.value == "secret") {
                                val sequence = secretQuestionHintState.value
                                if (!sequence.isNullOrBlank()) {
                                        Spacer(modifier = Modifier.height(10.dp))
                                        // The null-or-blank check ran on sequence, which holds the
                                        // same state value read in this composition, so the
                                        // assertion here cannot see null.
                                        Text(text = secretQuestionHintState.value!!, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                        Text(text = "Don't know the answer, or never set one? Use the email code, or ask your company admin.", style = MaterialTheme.typography.bodySmall)
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                                OutlinedTextField(
                                        value = secretAnswerState.value,
                                        onValueChange = { secretAnswerState.value = it },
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
                                                requestEmailCode(viewModel, emailSendingState, emailStatusState, usernameState, codeSentState)
                                        },
                                        enabled = usernameState.value.isNotBlank() &&
                                                !emailSendingState.value &&
                                                forgotState.value !is ForgotPasswordState.Loading
                                ) {
                                        Text(
                                                when {
                                                        // Sending is checked before codeSent, so a resend in
                                                        // progress shows "Sending code…" rather than "Resend
                                                        // code".
                                                        emailSendingState.value -> "Sending code…"
                                                        codeSentState.value -> "Resend code"
                                                        else -> "Email me a code"
                                                }
                                        )
                                }
                                val emailStatus = emailStatusState.value
                                if (!emailStatus.isNullOrBlank()) {
                                        Spacer(modifier = Modifier.height(6.dp))
                                        // The status line shows both outcomes: primary color once
                                        // a code has been sent, error color otherwise.
                                        Text(text = emailStatusState.value!!, style = MaterialTheme.typography.bodySmall, color = if (codeSentState.value) scheme.primary else scheme.error)
                                }
                                Spacer(modifier = Modifier.height(10.dp))
                                OutlinedTextField(
                                        value = emailCodeState.value,
                                        onValueChange = { emailCodeState.value = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("6-digit code") },
                                        singleLine = true
                                )
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                        // The new-password field is always masked. The Show/Hide toggle below only
                        // affects the confirm field.
                        OutlinedTextField(
                                value = newPasswordState.value,
                                onValueChange = { newPasswordState.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("New password") },
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        // The confirm text is read once so the field and its error flag use the
                        // same value.
                        val value = confirmPasswordState.value
                        // Flag a mismatch only once the user has typed something.
                        val isError = value.isNotBlank() && !passwordsMatch
                        // passwordsMatch comes from the caller; this field only decides when a
                        // mismatch is shown.
                        OutlinedTextField(
                                value = value,
                                onValueChange = { confirmPasswordState.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Confirm new password") },
                                trailingIcon = {
                                        TextButton(onClick = { confirmPasswordVisibleState.value = !confirmPasswordVisibleState.value }) {
                                                // The label names the action, so it reads "Hide"
                                                // while the text is visible.
                                                Text(if (confirmPasswordVisibleState.value) "Hide" else "Show")
                                        }
                                },
                                isError = isError,
                                visualTransformation = if (confirmPasswordVisibleState.value) VisualTransformation.None else PasswordVisualTransformation(),
                                singleLine = true
                        )
                        // Only Error states show a message here. Loading shows nothing in this
                        // block and only disables the send button.
                        if (forgotState.value is ForgotPasswordState.Error) {
                                Spacer(modifier = Modifier.height(10.dp))
                                // The state is read again and cast explicitly because State.value
                                // is an interface property, so Kotlin cannot smart-cast it from
                                // the check above.
                                val errorState = forgotState.value
                                Text(text = (errorState as ForgotPasswordState.Error).message, color = scheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        // This hint shows in both recovery modes.
                        Text(text = "No secret question yet? Set one from Settings → My profile after signing in.", modifier = Modifier.padding(top = 10.dp), color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
        }
}

// The dialog's email-code request goes through the view model's reset-email call.
private fun AuthViewModel.sendResetEmail(
    @Suppress("UNUSED_PARAMETER") context: android.content.Context,
    username: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
) = requestPasswordResetEmail(username) { ok, msg -> if (ok) onSuccess() else onError(msg) }
