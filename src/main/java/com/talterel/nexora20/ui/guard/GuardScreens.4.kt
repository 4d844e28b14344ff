/*
 * Shows a guard pill in a bar for the signed-in user and opens a viewer when tapped. Distributors
 * fetch a list of alert strings, and members fetch their guard issues. Either result sets `count`,
 * which decides whether the pill shows and what it displays. The pill tap, the return-restore
 * effect and the viewer's close callbacks all share the `open` flag. Closing the member inbox
 * increments `reload`, which re-runs the fetch effect so the count is refreshed.
 */
package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.DistAiCheckWindow
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.screens.HopHomeReturn

/** Bar pill. Distributors read their alerts from /hop/dist/guard; members
 *  see their guard issues. Tap opens the matching viewer. When the guard
 *  viewer was left for a conversation, it is re-opened on return. */
@Composable
fun GuardBarIcon(
    distributor: Boolean,
    screenKey: String
) {
    val ctx = LocalContext.current
    // With no access token the composable returns before any state or effect exists, so nothing is
    // drawn.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    var count by remember { mutableStateOf(0) }
    var distAlerts by remember { mutableStateOf<List<String>>(emptyList()) }
    var open by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }

    // `reload` is a key, so incrementing it re-runs this fetch.
    LaunchedEffect(token, distributor, screenKey, reload) {
        if (distributor) {
            distAlerts = runCatching {
                val o = HopJsonApi.get(token, "/api/v1/hop/dist/guard").asJsonObject
                o.get("alerts")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.map { it.asString } ?: emptyList()
            }.getOrDefault(distAlerts)
            count = distAlerts.size
        } else {
            // Member: count the open guard issues.
            count = runCatching {
                GuardApi.issues(token, "hop").issues.size
            }.getOrDefault(count)
        }
    }
    // A conversation that was torn down re-opens the viewer when it remounts.
    LaunchedEffect(screenKey, distributor) {
        // The window string must equal "guard:" plus this exact `screenKey`. Clearing it makes the
        // restore fire once.
        if (!distributor && HopHomeReturn.window == "guard:$screenKey") {
            HopHomeReturn.clear()
            open = true
        }
    }

    // Members always see the pill, even at zero.
    if (count == 0 && distributor) return   // distributor bar shows only when something flags

    Box(
        modifier = Modifier.height(48.dp).padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        GuardPillFace(
            count = count,
            modifier = Modifier.semantics {
                contentDescription = if (count > 0) "NEXORA Guard — new tasks pending"
                else "NEXORA Guard"
            },
            onClick = { open = true }
        )
    }

    if (open) {
        if (distributor) {
            // This viewer shows the cached alerts, and closing it does not trigger a refetch.
            DistAiCheckWindow("NEXORA Guard", distAlerts, onClose = { open = false })
        } else {
            GuardInbox(
                token = token,
                hopId = "hop",
                screenKey = screenKey,
                onClose = {
                    open = false
                    reload++
                }
            )
        }
    }
}
