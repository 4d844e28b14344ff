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
            onDismiss = { showExitConfirm = false },
            title = "Exit Nexora?",
            message = "Are you sure you want to close the app?",
            confirmText = "Exit",
            dismissText = "Cancel",
            confirmTone = GlassConfirmTone.Primary,
            onConfirm = { activity?.finish() },
            onDismissClick = { showExitConfirm = false }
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
                            viewModel.login(username, password)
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

                    // The button is disabled for as long as the state is Loading, so tapping again
                    // cannot start a second login call from here.
                    GradientButton(
                        text = "Sign In",
                        onClick = { viewModel.login(username, password) },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Login,
                        isLoading = authState is AuthState.Loading,
                        enabled = authState !is AuthState.Loading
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
            onCancel = { viewModel.cancelServerWake() }
        )
    }
    // The dialogs sit outside the Box, so they are not laid out inside the scrolled column. A user
    // id found here replaces the field text but leaves prefilled as it is.
    if (showForgotUserId) {
        ForgotUserIdDialog(
            onDismiss = { showForgotUserId = false },
            onPrefill = { found -> username = found }
        )
    }

    if (showForgotPassword) {
        // This receives the username as it is at this composition. Later edits pass the new value
        // on recomposition.
        ForgotPasswordDialog(
            viewModel = viewModel,
            username = username,
            onDismiss = { showForgotPassword = false }
        )
    }

    // Navigate on success
    LaunchedEffect(authState) {
        if (authState is AuthState.Success) {
            onLoginSuccess()
        }
    }
}
