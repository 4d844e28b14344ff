package com.talterel.nexora20.ui.lock

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * App Lock overlay. It feeds the activity's start/stop to [AppLock] so the away timer runs, and
 * while [AppLock.locked] is set and [active] (a signed-in user who isn't the workspace owner) it
 * covers the app with the unlock screen. "Forgot PIN" clears the PIN and calls [onForceLogout].
 */
@Composable
fun AppLockGate(onForceLogout: () -> Unit, active: Boolean) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> AppLock.onStart(ctx)
                Lifecycle.Event.ON_STOP -> AppLock.onStop()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        AppLockGateDisposable(owner, observer)
    }
    // The owner is exempt, and nothing is drawn while unlocked.
    if (!active || !AppLock.locked.value) return
    PinUnlock(onForceLogout)
}

/** Full-screen unlock: PIN pad when a PIN is set, fingerprint if turned on, else the phone's screen lock. */
@Composable
private fun PinUnlock(onForceLogout: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    // Keeps autofill services from offering to fill or save the PIN.
    DisposableEffect(view) {
        val old = view.importantForAutofill
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        PinUnlockDisposable(view, old)
    }
    // Back must not reach the screens under the lock.
    BackHandler {}

    val hasPin = remember { AppLock.isSet(ctx) }
    val fingerprint = remember { hasPin && AppLock.fingerprintOn(ctx) }
    var pin by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        if (fingerprint) AppLock.askFingerprint(ctx, "Unlock NEXORA", onOk = { AppLock.unlock() }, onFail = { err = it })
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("NEXORA is locked", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            if (hasPin) {
                Text("Enter your app PIN", style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(
                    value = pin,
                    // Digits only, at most 6.
                    onValueChange = { pin = it.filter { ch -> ch.isDigit() }.take(6); err = null },
                    label = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
                )
                Button(
                    enabled = pin.length >= 4,
                    onClick = {
                        if (AppLock.verify(ctx, pin)) AppLock.unlock()
                        else { err = "Wrong PIN"; pin = "" }
                    },
                    modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
                ) { Text("Unlock") }
                if (fingerprint) {
                    OutlinedButton(onClick = {
                        AppLock.askFingerprint(ctx, "Unlock NEXORA", onOk = { AppLock.unlock() }, onFail = { err = it })
                    }) { Text("Use fingerprint") }
                }
            } else if (AppLock.systemUnlock(ctx)) {
                Button(onClick = { AppLock.askDevice(ctx, onOk = { AppLock.unlock() }, onFail = { err = it }) }) {
                    Text("Unlock with your phone's screen lock")
                }
            }
            err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            TextButton(onClick = {
                AppLock.clear(ctx)
                onForceLogout()
            }) { Text("Forgot PIN? Sign out") }
        }
    }
}
