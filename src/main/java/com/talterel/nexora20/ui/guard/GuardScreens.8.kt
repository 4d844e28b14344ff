/*
 * Renders the Guard inbox. It shows the last scan time, lets the user start a scan, switches
 * between open, dismissed and resolved issues, and offers per-issue actions. One effect loads the
 * scan state once. A second effect, keyed on the tab and a reload counter, fetches that tab's
 * response map with "counts" and "shown" into inbox. Scan, dismiss and restore all bump the
 * counter to refetch. Explanations are cached by issue id, and the fix button hands off through
 * shared navigation state before closing.
 */
package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.hop.HopMode
import kotlinx.coroutines.launch

/**
 * Anything other than "critical" or "warning", including an unknown or misspelled severity, is
 * labelled INFO.
 */
private fun sevLabel(sev: String) = when (sev) {
    "critical" -> "CRITICAL"; "warning" -> "WARNING"; else -> "INFO"
}

/**
 * Uses the same three cases as sevLabel, so an unknown severity gets the grey used for info.
 */
private fun sevColor(sev: String) = when (sev) {
    "critical" -> Color(0xFFD32F2F); "warning" -> Color(0xFFF9A825); else -> Color(0xFF777777)
}

/**
 * returnKey is only written into StoreHandoff.returnKey when a fix button is tapped, just before
 * onClose, so the destination screen can route back here.
 */
@Composable fun GuardInbox(returnKey: String, onClose: () -> Unit) {
    val token = LocalToken.current
    val business = LocalBusiness.current
    val scope = rememberCoroutineScope()
    // Stays null if guardState fails, and the header then reads "Never scanned".
    val scanState = remember { mutableStateOf<Map<String, Any?>?>(null) }
    // Holds the current tab's response map and starts from DukanRepo.CLEAN until the first tab
    // load replaces it.
    val inbox = remember { mutableStateOf(DukanRepo.CLEAN) }
    var tab by remember { mutableStateOf("open") }             // open | dismissed | resolved
    val loading = remember { mutableStateOf(true) }
    val running = remember { mutableStateOf(false) }
    // Incrementing this changes a key of the second LaunchedEffect, which restarts the fetch even
    // when the tab has not changed.
    var reload by remember { mutableStateOf(0) }         // bump to refresh the tab data
    // AI explanation per issue id, filled on demand ("Explain" button)
    val explained = remember { mutableStateMapOf<String, String>() }

    // Keyed on Unit, so it runs once while the screen stays composed; getOrNull turns a failure
    // into null.
    LaunchedEffect(Unit) {
        scanState.value = DukanRepo.guardState(token).getOrNull()
        loading.value = false
    }
    // whenever the tab changes, (re)load that view's data
    LaunchedEffect(tab, reload) {
        // Set before the fetch so the list shows "Loading…" meanwhile; changing tab or reload
        // cancels an in-flight run and starts a new one.
        loading.value = true
        // On failure it falls back to zero counts and an empty shown list, so the tab shows its
        // empty message rather than stale items.
        inbox.value = when (tab) {
            "resolved" -> DukanRepo.guardResolved(token)
            "dismissed" -> DukanRepo.guardDismissed(token)
            else -> DukanRepo.guardIssues(token)
        }.getOrDefault(mapOf("counts" to mapOf("critical" to 0, "warning" to 0, "info" to 0), "shown" to emptyList<GuardIssue>()))
        loading.value = false
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            // With an ISO-style timestamp like "YYYY-MM-DDThh:mm:ss", replacing T and taking 16
            // characters leaves "YYYY-MM-DD hh:mm".
            val last = scanState.value?.get("lastScanAt") as? String
            Text("Guard", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(
                if (last == null) "Never scanned" else "Last scan: " + last.replace("T", " ").take(16),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
            Spacer(Modifier.height(8.dp))
            // Disabled while running is true, so this button cannot start a second scan coroutine
            // until the first finishes its refresh.
            Button(
                enabled = !running.value,
                onClick = {
                    scope.launch {
                        // The refresh below waits a fixed 4000 ms rather than for scan completion,
                        // which is why the helper text asks the user to tap again.
                        running.value = true
                        scanGuard(token, business)
                        // give the background scan a moment, then refresh scan state + the view
                        kotlinx.coroutines.delay(4000)
                        // Only a successful fetch replaces the scan state; a failure keeps the
                        // previous one.
                        DukanRepo.guardState(token).onSuccess { scanState.value = it }
                        reload++ // triggers LaunchedEffect reload of inbox
                        running.value = false
                    }
                }
            ) { Text(if (running.value) "Scanning…" else "Scan now") }
            Text("Scans run a few seconds in the background; tap again to refresh if needed.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            Spacer(Modifier.height(10.dp))
            // Tabs: Open issues · Dismissed · Resolved
            val tColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // These keys must match the strings tested in the loader effect and the
                // empty-state text. Any other key would fall into the else branch and load open
                // issues.
                listOf("open" to "Open issues", "dismissed" to "Dismissed", "resolved" to "Resolved").forEach { (k, label) ->
                    FilterChip(
                        selected = tab == k, onClick = { tab = k },
                        label = { Text(label, color = if (tab == k) MaterialTheme.colorScheme.onPrimary else tColor) }
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // May be missing or not a map; count() then reports 0 for each severity.
            val counts = inbox.value["counts"]
            Text(
                when (tab) {
                    "open" -> "Open · ${count(counts, "critical")} critical · ${count(counts, "warning")} warning · ${count(counts, "info")} info"
                    "dismissed" -> "Dismissed issues (restore any from here)"
                    else -> "Resolved issues (kept for audit)"
                },
                fontWeight = FontWeight.SemiBold
            )
        }

        // If "shown" is absent or not a List, the tab is treated as empty.
        val open = inbox.value["shown"] as? List<GuardIssue> ?: emptyList()
        // Loading wins over the list, so old items are hidden during a refetch. Item keys combine
        // tab and id, so one issue seen on two tabs gets distinct keys.
        when {
            loading.value -> item { Text("Loading…", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)) }
            open.isEmpty() -> item {
                Text(
                    when (tab) {
                        "dismissed" -> "No dismissed issues."
                        "resolved" -> "Nothing resolved yet."
                        else -> "No open … issues. Tap Scan now."
                    },
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }
            else -> items(open, key = { "$tab-${it.id}" }) { issue ->
                Surface(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${sevLabel(issue.severity)} · ${issue.area}", color = sevColor(issue.severity), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                        Text(issue.title, fontWeight = FontWeight.SemiBold)
                        // Detail is shown only when it is non-null and not blank.
                        issue.detail?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall) }
                        // AI explanation (filled after 'Explain')
                        explained[issue.id]?.let { Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFF7C3AED).copy(alpha = 0.08f)) { InfoText(it, color = Color(0xFF3949AB)) } }
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // one-tap fix for issues that carry an action
                            val action = issue.action
                            // The fix button needs all of the following: business "hop",
                            // distributor mode off, any tab but resolved, and an action carrying a
                            // view or a docId.
                            if (business == "hop" && !HopMode.distributor.value && tab != "resolved" && action != null && (action.view != null || action.docId != null)) {
                                Button(onClick = {
                                    if (action.view != null) {
                                        // A view takes precedence: it selects navigation tab 1 and
                                        // queues the view in StoreHandoff.pending. Otherwise the
                                        // docId goes to DukanNav.pendingKey.
                                        DukanNav.selectedTab.value = 1
                                        StoreHandoff.pending.value = action.view
                                    } else {
                                        DukanNav.pendingKey.value = action.docId
                                    }
                                    StoreHandoff.returnKey.value = returnKey
                                    onClose()
                                }) { Text(action.label ?: "Resolve") }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                // explain is offered until the issue is resolved
                                if (tab != "resolved" && explained[issue.id] == null)
                                    // Only a successful result is cached in explained, which hides
                                    // this button. A failure leaves the button for another try,
                                    // and the cache lasts only while the screen is remembered.
                                    OutlinedButton(onClick = { scope.launch { DukanRepo.guardExplain(token, issue.id, issue.type, issue.title, issue.detail, business).onSuccess { explained[issue.id] = it } } }) { Text("Explain with AI") }
                                // On the open tab only. A successful dismiss bumps reload so the
                                // issue leaves the open list, and a failure leaves the list as it
                                // was.
                                if (tab == "open") TextButton(onClick = {
                                    DukanAlert.prompt(
                                        title = "Dismiss issue", message = "Write a short note (at least 10 characters):", requireNote = true, confirmText = "Dismiss",
                                        onConfirm = { note -> scope.launch { DukanRepo.dismissIssue(token, business, issue.id, issue.type, issue.title, note).onSuccess { reload++ } } }
                                    )
                                }) { Text("Dismiss") }
                                // Restore is offered only on the dismissed tab and runs after
                                // confirmation; success reloads the tab so the issue disappears
                                // from it.
                                if (tab == "dismissed") TextButton(onClick = { DukanAlert.confirm("Restore issue", "Move it back to Open issues?", "Restore") { scope.launch { DukanRepo.restoreIssue(token, business, issue.id).onSuccess { reload++ } } } }) { Text("Restore") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns 0 when counts is not a map, the key is absent or the value is not a Number; for example,
 * mapOf("critical" to 2) with k = "warning" gives 0.
 */
private fun count(counts: Any?, k: String): Number = ((counts as? Map<*, *>)?.get(k) as? Number) ?: 0
