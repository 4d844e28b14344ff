/*
 * Renders a small guard pill with the open-issue count for a business, and nothing while no access
 * token is stored. The count is fetched from GuardApi, and tapping the pill opens GuardInbox as an
 * overlay. Closing the inbox bumps a counter that reruns the fetch, so the count refreshes after
 * the user has worked through issues.
 */
package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.screens.HopHomeReturn

/** Guard pill showing the number of open issues; fetches its own count
 *  and opens the guard inbox when tapped. */
@Composable
fun GuardPill(business: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
    if (token == null) return
    var issues by remember { mutableStateOf<GuardIssues?>(null) }
    var open by remember { mutableStateOf(false) }
    var tick by remember { mutableStateOf(0) }
    // The effect restarts whenever token, tick or business changes. A thrown fetch error is
    // swallowed into null, which hides the pill rather than crashing.
    LaunchedEffect(token, tick, business) {
        issues = runCatching { GuardApi.issues(token, business) }.getOrNull()
    }
    // Coming back from Hop to the guard dashboard: reopen the inbox.
    LaunchedEffect(business) {
        // Only the "hop" business with this exact return window reopens the inbox. Clearing the
        // window first makes the reopen happen once, not again on the next recomposition.
        if (business == "hop" && HopHomeReturn.window == "guard:dashboard") {
            HopHomeReturn.clear()
            open = true
        }
    }
    // Until the first fetch succeeds, or when it failed, nothing is drawn.
    val data = issues ?: return
    val count = data.issues.size
    // "hop" keeps the pill visible even at zero issues; other businesses hide it.
    if (count == 0 && business != "hop") return
    GuardPillFace(
        count,
        modifier = modifier,
        onClick = { open = true },
    )
    if (open) {
        // Closing both hides the inbox and increments tick, which reloads the count.
        GuardInbox(token = token, business = business, returnKey = "dashboard",
            onClose = { open = false; tick++ })
    }
}

@Composable
private fun GuardPillFace(
    count: Int, modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = Color(0xFFFCEBEB),
    ) {
        Text(
            text = "\ud83d\udee1 " + (if (count > 99) "99+" else count.toString()),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color(0xFF791F1F),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
