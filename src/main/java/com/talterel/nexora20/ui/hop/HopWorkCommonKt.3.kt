package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

@Composable
private fun DraftWindow(
    token: String,
    key: String,
    d: JsonObject,
    path: String,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var accounts by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var acc by remember { mutableStateOf<Long?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // A missing txn_type counts as 0, so the title reads "document" and no account is needed.
    val type = d.wl("txn_type")?.toInt() ?: 0
    val needsAccount = type == 3 || type == 4                 // payment voucher needs bank/cash
    val docName = when (type) {
        1 -> "Sale invoice"; 2 -> "Purchase bill"; 3 -> "Payment-In"
        4 -> "Payment-Out"; 66 -> "Purchase order"; else -> "document"
    }

    if (needsAccount) {
        // Keyed on Unit, so accounts load once per dialog; a failed load leaves the list empty and
        // shows no choices.
        LaunchedEffect(Unit) {
            runCatching {
                HopJsonApi.get(token, "/api/v1/hop/bank-accounts").asJsonObject.wlist("accounts")
            }.onSuccess { accounts = it }
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                busy = true; err = null
                scope.launch {
                    runCatching {
                        if (needsAccount) {
                            // acc stays null until a radio button is picked and is passed through
                            // as null.
                            HopWorkApi.draftPaymentFromSuggestion(token, d, key, acc)
                        } else {
                            HopWorkApi.draftCreate(token, path, key)
                        }
                    }.onSuccess { onDone() }.onFailure { err = it.message }
                    // Runs after success and failure alike, because runCatching keeps either
                    // outcome from skipping it, so Save is enabled again.
                    busy = false
                }
            }) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Cancel") }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Save as $docName", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                HopNoteMiniButton()
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = null) }
            }
        },
        text = {
            Column {
                if (needsAccount) {
                    accounts.forEach { a ->
                        val id = a.wl("id")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = acc == id, onClick = { acc = id })
                            // A missing or JSON-null name gives an empty label.
                            Text(a.get("name")?.takeIf { !it.isJsonNull }?.asString ?: "")
                        }
                    }
                }
                // On failure the dialog stays open and shows the message here.
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
