package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Asks the server to pick up new bills from the firm's WhatsApp groups; the outcome goes to [onSynced]. */
@Composable
fun WaExpensesSyncBar(token: () -> String, onSynced: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(if (busy) "Syncing the firm groups…" else "Bills from the firm's WhatsApp groups",
            Modifier.weight(1f), fontSize = 11.sp, color = BookTheme.Muted)
        TextButton(enabled = !busy, onClick = {
            busy = true
            scope.launch {
                val msg = try {
                    val r = HopJsonApi.post(token(), "/api/v1/hop/wa/sync", emptyMap()).asJsonObject
                    "${num(r, "new").toInt()} new bill(s) synced"
                } catch (e: Exception) {
                    e.message ?: "Sync failed"
                }
                busy = false
                onSynced(msg)
            }
        }) { Text("Sync") }
    }
}
