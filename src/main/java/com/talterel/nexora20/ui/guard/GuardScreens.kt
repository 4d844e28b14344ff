/*
 * Shows a dashboard card summarizing Guard issues for a business, and opens the Guard inbox when
 * tapped. The card fetches issues with the stored access token, tints itself by severity and
 * passes the data to GuardCardContent. Closing the inbox bumps a counter that makes the fetch run
 * again.
 */
package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.NexoraAppGraph

/**
 * Maps "alert" to red and "warn" to amber; any other severity string falls through to blue.
 */
private fun sevColor(s: String) = when (s) {
    "alert" -> Color(0xFFDC2626); "warn" -> Color(0xFFD97706); else -> Color(0xFF2563EB)
}
private fun sevLabel(s: String) = when (s) { "alert" -> "URGENT"; "warn" -> "CHECK"; else -> "TIP" }

/** Home dashboard card: tap to open the Guard inbox. */
@Composable
fun GuardCard(business: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // With no access token the card renders nothing.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    var issues by remember { mutableStateOf<GuardIssues?>(null) }
    var open by remember { mutableStateOf(false) }
    // This is a counter used only as a key for the effect below, so each increment refetches.
    var reload by remember { mutableStateOf(0) }

    // Reloads whenever the inbox is closed (reload is bumped); failures clear the card.
    LaunchedEffect(token, reload, business) {
        issues = runCatching { GuardApi.issues(token, business) }.getOrNull()
    }
    // Nothing is drawn until the first fetch succeeds.
    val d = issues ?: return
    val n = d.issues.size
    // Alerts take priority. For example, 0 alerts with 3 issues gives amber, and 0 issues gives
    // green.
    val accent = when {
        d.alerts > 0 -> Color(0xFFDC2626)
        n > 0        -> Color(0xFFD97706)
        else         -> Color(0xFF16A34A)
    }
    val shapeCard = RoundedCornerShape(16.dp)
    Surface(
        modifier
            .fillMaxWidth()
            .clickable { open = true },
        shape = shapeCard,
        color = androidx.compose.ui.graphics.lerp(Color.White, accent, 0.10f).copy(alpha = 0.95f),
        border = androidx.compose.foundation.BorderStroke(1.5.dp, accent.copy(alpha = 0.60f)),
    ) { GuardCardContent(n, accent, business, d) }

    if (open) GuardInbox(token, business, "dashboard", onClose = { open = false; reload++ })
}
