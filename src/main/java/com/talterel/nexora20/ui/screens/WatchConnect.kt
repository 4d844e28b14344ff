package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Smart Watch pane for BD's settings. Shows whether a Wear OS watch is linked to the
 * signed-in user and which watches are nearby, and lets the user connect, update or
 * disconnect the watch.
 */
@Composable
fun BdSettingsWatchPane() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var linked by remember { mutableStateOf<Boolean?>(null) } // null = still checking
    var nearby by remember { mutableStateOf<List<String>>(emptyList()) }

    // Keyed on Unit, this runs once when the pane enters composition, not on recomposition.
    LaunchedEffect(Unit) { refreshState(context, { linked = it }, { nearby = it }) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp), // the settings page around it scrolls
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Smart Watch", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            "See NEXORA numbers on your watch tile (season, money to collect, SOs to bill, overdue) and ask Ask Nexora by voice — without taking out the phone.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Works with Wear OS watches — Samsung Galaxy Watch, Google Pixel Watch, OnePlus Watch and others.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        )
        Text(
            "1. Install the NEXORA watch app (one time).\n2. Keep the watch paired with this phone.\n3. Tap Connect watch.",
            style = MaterialTheme.typography.bodySmall,
        )

        val status = when (linked) {
            null -> "Checking…"
            true -> if (nearby.isEmpty()) "Connected · watch not nearby right now"
                    else "Connected · ${nearby.joinToString()}"
            false -> if (nearby.isEmpty()) "Not connected · no watch nearby"
                     else "Not connected · ${nearby.joinToString()} found"
        }
        Text(
            status,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = if (linked == true) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
        )

        // While linked is still null, no button is shown, so no action can start before the first
        // check ends.
        if (linked == false) {
            Button(
                onClick = {
                    runTask(
                        scope = scope,
                        busy = { b -> busy = b },
                        message = { message = it },
                        context = context,
                        setLinked = { linked = it },
                        setNearby = { nearby = it },
                    ) { WatchLink.connect(context) }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "Please wait…" else "Connect watch") }
        } else if (linked == true) {
            Button(
                onClick = {
                    runTask(
                        scope = scope,
                        busy = { b -> busy = b },
                        message = { message = it },
                        context = context,
                        setLinked = { linked = it },
                        setNearby = { nearby = it },
                    ) { WatchLink.updateWatch(context) }
                },
                enabled = !busy && nearby.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "Please wait…" else "Update watch app") }
            OutlinedButton(
                onClick = {
                    runTask(
                        scope = scope,
                        busy = { b -> busy = b },
                        message = { message = it },
                        context = context,
                        setLinked = { linked = it },
                        setNearby = { nearby = it },
                    ) { WatchLink.disconnect(context) }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Disconnect") }
        }

        message?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
        }

        Text(
            "The watch key can only show these numbers and ask Ask Nexora. It cannot open anything else.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        )
    }
}

/**
 * Runs one watch action, shows its result or error, then refreshes the linked and nearby state.
 */
private fun runTask(
    scope: CoroutineScope,
    busy: (Boolean) -> Unit,
    message: (String) -> Unit,
    context: Context,
    setLinked: (Boolean?) -> Unit,
    setNearby: (List<String>) -> Unit,
    block: suspend () -> String,
) {
    // Busy is set before the coroutine launches, so the buttons are disabled from the next
    // recomposition and a second tap cannot start another action.
    busy(true)
    scope.launch {
        // A thrown error becomes the "Failed: …" message instead of escaping, so the refresh and
        // busy reset below still run after a failed action.
        message(runCatching { block() }.getOrElse { "Failed: ${it.message}" })
        // The state is re-read after every action, successful or not, so the status line and
        // buttons match the real link state rather than the action's result text.
        refreshState(context, setLinked, setNearby)
        // Busy clears only after the refresh, so the buttons never re-enable against the old
        // linked value.
        busy(false)
    }
}

/**
 * Only ever sets linked to true or false; null exists only before the first refresh.
 */
private suspend fun refreshState(
    context: Context,
    setLinked: (Boolean?) -> Unit,
    setNearby: (List<String>) -> Unit,
) {
    val me = WatchLink.usernameFromToken(NexoraAppGraph.tokenManager(context).peekAccessToken())
    val owner = WatchLink.linkedUsername(context)
    // Linked only when the watch belongs to the user signed in on this phone
    setLinked(!owner.isNullOrEmpty() && owner.equals(me, ignoreCase = true))
    setNearby(WatchLink.nearbyWatches(context))
}
