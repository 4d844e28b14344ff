package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Fields for entering and repeating a teammate's new password. */
@Composable
private fun PasswordFields(
    passwordOne: MutableState<String>,
    passwordTwo: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Their phone will be signed out. Tell them the new password; they can " +
                "change it in Profile.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = passwordOne.value,
            onValueChange = { passwordOne.value = it },
            label = { Text("New password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // The repeat field shows an error only once it has text, so an empty field is not flagged
        // while the first one is still being typed.
        OutlinedTextField(
            value = passwordTwo.value,
            onValueChange = { passwordTwo.value = it },
            label = { Text("Repeat password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            isError = passwordTwo.value.isNotEmpty() && passwordOne.value != passwordTwo.value,
        )
    }
}

/**
 * Only passwordOne is sent. The repeat field only gates the button: it is enabled at 8 or more
 * characters with both fields equal, so seven characters or a mismatch keeps it disabled.
 */
@Composable
private fun SubmitPasswordButton(
    scope: CoroutineScope,
    member: JsonObject,
    passwordOne: MutableState<String>,
    passwordTwo: MutableState<String>,
    token: String,
    msg: MutableState<String?>,
    err: MutableState<String?>,
    reload: MutableState<Int>,
    resetFor: MutableState<JsonObject?>,
) {
    // resetFor is cleared right after act is called, the same way Cancel clears it.
    Button(
        onClick = {
            act(
                token, scope, msg, err, reload,
                "/api/v1/invites/members/${member.s("id")}/password",
                JsonObject().apply { addProperty("new_password", passwordOne.value) },
                "Password changed — their phone was signed out",
            )
            resetFor.value = null
        },
        enabled = passwordOne.value.length >= 8 && passwordOne.value == passwordTwo.value,
    ) { Text("Set password") }
}

@Composable
private fun ResetButton(resetFor: MutableState<JsonObject?>) {
    // Cancel only clears resetFor and sends nothing.
    TextButton(onClick = { resetFor.value = null }) { Text("Cancel") }
}
