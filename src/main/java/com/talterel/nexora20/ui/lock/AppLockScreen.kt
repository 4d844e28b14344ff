package com.talterel.nexora20.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Drawer page "App lock (PIN)": sets, changes or removes the app-lock PIN that [AppLockGate] asks for. */
@Composable
fun AppLockScreen() {
    val ctx = LocalContext.current
    var isSet by remember { mutableStateOf(AppLock.isSet(ctx)) }
    var pin by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var fingerprint by remember { mutableStateOf(AppLock.fingerprintOn(ctx)) }
    var msg by remember { mutableStateOf<String?>(null) }
    val digits = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(if (isSet) "App lock is on" else "No app PIN yet", fontWeight = FontWeight.SemiBold)
        Text(
            "After a minute away, NEXORA asks for this PIN before it opens again.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it.filter(Char::isDigit).take(6); msg = null },
            label = { Text("New PIN (4–6 digits)") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = digits,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = again,
            onValueChange = { again = it.filter(Char::isDigit).take(6); msg = null },
            label = { Text("Type the PIN again") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = digits,
            modifier = Modifier.fillMaxWidth(),
        )
        if (again.isNotEmpty() && pin != again) {
            Text("The two PINs do not match", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Button(
            enabled = pin.length in 4..6 && pin == again,
            onClick = {
                AppLock.set(ctx, pin)
                msg = if (isSet) "PIN changed" else "PIN set"
                isSet = true
                pin = ""
                again = ""
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (isSet) "Change PIN" else "Set PIN") }
        if (isSet && AppLock.fingerprintReady(ctx)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Unlock with fingerprint", Modifier.weight(1f))
                Switch(fingerprint, { fingerprint = it; AppLock.setFingerprint(ctx, it) })
            }
        }
        if (isSet) {
            TextButton(onClick = { AppLock.clear(ctx); isSet = false; fingerprint = false; msg = "PIN removed" }) {
                Text("Remove PIN")
            }
        }
        msg?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    }
}
