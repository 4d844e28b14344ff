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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.ui.screens.HopHomeReturn
import androidx.compose.foundation.layout.height
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.talterel.nexora20.ui.hop.DistAiCheckWindow
import com.talterel.nexora20.ui.hop.HopJsonApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.talterel.nexora20.ui.hop.HopNoteMiniButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import com.talterel.nexora20.ui.screens.parseSimpleMarkdownBold
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import com.talterel.nexora20.ui.hop.HopMode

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

/*
 * Renders a dashboard card that totals the issue counts held in a remembered GuardIssues value,
 * then picks a badge color and a summary line from them. Tapping the card opens GuardScreen in a
 * dialog. The open flag alone controls whether the dialog shows: a tap sets it, and either a
 * dismiss request or GuardScreen's onClose clears it.
 */
/** Dashboard entry card: shows count of items needing attention. */
@Composable
fun GuardCard(business: String, onClick: () -> Unit) {
    val open = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    // Starts from a default GuardIssues, and nothing in this function assigns it afterward.
    var d by remember { mutableStateOf(GuardIssues()) }

    // alerts is not part of this sum; for example, leakage 2, stale 1, scams 0 and energy 0 give a
    // count of 3.
    val count = d.leakage + d.stale + d.scams + d.energy
    // The first matching branch wins, so any alert takes priority over the plain count; with
    // alerts 0 and count 3, the second color is used.
    val color = when {
        d.alerts > 0 -> Color(0xFFB3261E)
        count > 0    -> Color(0xFFE8A33D)
        else         -> Color(0xFF35D07F)
    }

    Card(
        modifier = Modifier.fillMaxWidth().clickable {
            // The caller's onClick runs in addition to opening the dialog, not instead of it.
            open.value = true; onClick()
        },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111A2E)),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text column take the leftover width, which pushes the badge to
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (business == "hop") "🛡 NEXORA Guard" else "🛡 NEXORA Guard · Distribution",
                    color = Color.White, fontWeight = FontWeight.Bold)
                Text(
                    when {
                        count == 0 -> "All clear — AI found nothing to fix."
                        d.alerts > 0 -> "${d.alerts} urgent · $count to check. Tap to see."
                        else -> "$count thing(s) to check. Tap to see."
                    },
                    color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.bodySmall)
            }
            if (count > 0) {
                // A corner radius far larger than the badge's height rounds both ends into a pill
                // shape.
                Box(modifier = Modifier.background(color, RoundedCornerShape(999.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp)) {
                    Text("$count", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    if (open.value) {
        Dialog(onDismissRequest = { open.value = false }) {
            // Closing the guard screen also bumps reload so the card's counts refresh.
            GuardScreen(business = business, onClose = {
                open.value = false
                reload.value++
            })
        }
    }

}

/*
 * Renders a small guard pill with the open-issue count for a business, and nothing while no access
 * token is stored. The count is fetched from GuardApi, and tapping the pill opens GuardInbox as an
 * overlay. Closing the inbox bumps a counter that reruns the fetch, so the count refreshes after
 * the user has worked through issues.
 */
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

/*
 * Shows a guard pill in a bar for the signed-in user and opens a viewer when tapped. Distributors
 * fetch a list of alert strings, and members fetch their guard issues. Either result sets `count`,
 * which decides whether the pill shows and what it displays. The pill tap, the return-restore
 * effect and the viewer's close callbacks all share the `open` flag. Closing the member inbox
 * increments `reload`, which re-runs the fetch effect so the count is refreshed.
 */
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
                business = "hop",
                returnKey = screenKey,
                onClose = {
                    open = false
                    reload++
                }
            )
        }
    }
}

/*
 * Keeps the Guard inbox's Compose state behind small getter and setter helpers and shows the inbox
 * dialog. GuardInbox creates each piece of state once with remember, then a LaunchedEffect keyed
 * on the tab and the reload counter clears the old result, calls GuardApi.issues and stores either
 * the issues or the error message. The bar-icon helpers open and close the inbox through a Boolean
 * state, and dismissing also bumps a reload counter. GuardInbox hands every state object to
 * guardInboxContent, so the content works on the same instances.
 */
// ---- State helpers ----

private fun barIconCount(count: MutableState<Int>): Int = count.value

private fun setBarIconCount(count: MutableState<Int>, v: Int) {
    count.value = v
}

private fun barIconDistricts(distList: MutableState<List<String>>): List<String> = distList.value

private fun setBarIconDistricts(distList: MutableState<List<String>>, v: List<String>) {
    distList.value = v
}

private fun barIconOpen(openState: MutableState<Boolean>): Boolean = openState.value

private fun setBarIconOpen(openState: MutableState<Boolean>, v: Boolean) {
    openState.value = v
}

private fun barIconReload(reload: MutableState<Int>): Int = reload.value

private fun setBarIconReload(reload: MutableState<Int>, v: Int) {
    reload.value = v
}

/** Screen-reader text describing the bar icon (accessibility). */
internal fun barIconSemantics(count: MutableState<Int>, semantics: SemanticsPropertyReceiver) {
    // The count is read when the semantics block runs, so a count of 3 gives "NEXORA Guard: 3 to
    // check".
    semantics.contentDescription = "NEXORA Guard: ${barIconCount(count)} to check"
}

/** A bar-icon tap opens the inbox. */
internal fun barIconOpenOn(openState: MutableState<Boolean>) {
    setBarIconOpen(openState, true)
}

/** Closes the inbox. */
internal fun barIconOpenOff(openState: MutableState<Boolean>) {
    setBarIconOpen(openState, false)
}

/** Closes the inbox and bumps the reload counter. */
internal fun barIconDismiss(openState: MutableState<Boolean>, reload: MutableState<Int>) {
    setBarIconOpen(openState, false)
    // Reads the current value and writes it back plus one, so 2 becomes 3. Any effect keyed on
    // this counter then runs again.
    setBarIconReload(reload, barIconReload(reload) + 1)
}

internal fun inboxTab(tab: MutableState<String>): String = tab.value

private fun setInboxTab(tab: MutableState<String>, v: String) {
    tab.value = v
}

private fun inboxData(data: MutableState<GuardIssues?>): GuardIssues? = data.value

private fun setInboxData(data: MutableState<GuardIssues?>, v: GuardIssues?) {
    data.value = v
}

private fun inboxError(error: MutableState<String?>): String? = error.value

private fun setInboxError(error: MutableState<String?>, v: String?) {
    error.value = v
}

internal fun inboxNote(note: MutableState<String?>): String? = note.value

internal fun setInboxNote(note: MutableState<String?>, v: String?) {
    note.value = v
}

internal fun inboxNoteBusy(noteBusy: MutableState<Boolean>): Boolean = noteBusy.value

internal fun setInboxNoteBusy(noteBusy: MutableState<Boolean>, v: Boolean) {
    noteBusy.value = v
}

internal fun inboxReload(reload: MutableState<Int>): Int = reload.value

internal fun setInboxReload(reload: MutableState<Int>, v: Int) {
    reload.value = v
}

// ---- The inbox dialog ----

/**
 * Guard inbox dialog. Loads the issues of [business] for the selected tab
 * and loads them again whenever the tab or the reload counter changes.
 * [onClose] is called when the dialog is dismissed.
 */
@Composable
fun GuardInbox(token: String, business: String, returnKey: String = "", onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The inbox always starts on the "open" tab. Changing this value restarts the fetch below.
    val tab = remember { mutableStateOf("open") }
    val data = remember { mutableStateOf<GuardIssues?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val noteBusy = remember { mutableStateOf(false) }
    val explained = remember { mutableStateMapOf<Long, String>() }
    // Bumping reload re-runs the fetch below.
    val reload = remember { mutableStateOf(0) }
    // Both keys are read on each recomposition. When either changes, the running fetch is
    // cancelled and a new one starts.
    LaunchedEffect(inboxTab(tab), inboxReload(reload)) {
        // Both values are cleared before the call, so results from the previous tab or reload are
        // not shown while the new request runs.
        setInboxData(data, null)
        setInboxError(error, null)
        try {
            setInboxData(data, GuardApi.issues(token, business, inboxTab(tab)))
        } catch (e: Throwable) {
            // If the exception has no message, its string form is stored, so error is never null
            // after the failure.
            setInboxError(error, e.message ?: e.toString())
        }
    }
    // Full-width dialog instead of the platform default width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Passing the same state objects lets the content change tab or reload, and doing so
            // triggers the fetch above again.
            GuardInboxContent(
                business = business, onClose = onClose, tab = tab, scope = scope,
                token = token, note = note, noteBusy = noteBusy, error = error,
                data = data, explained = explained, returnKey = returnKey,
                reload = reload,
            )
        }
    }
}

/*
 * Renders the guard inbox from state holders owned by the caller, so every change to tab, note,
 * busy flag, error or data recomposes this screen. The tab row and the daily-note button are the
 * only writers here: tab buttons set tab.value, and the note button sets noteBusy and note from a
 * coroutine in the given scope. The issue area then picks one of four outcomes from error.value
 * and data.value: error text, a spinner, an empty-state message, or one bordered card per issue.
 */
// Content of the guard inbox: header with title and close button, tab buttons,
// the daily note (open tab only), the error and loading states, and the issue list.
@Composable
private fun GuardInboxContent(
    business: String,
    onClose: () -> Unit,
    tab: MutableState<String>,
    scope: CoroutineScope,
    token: String,
    note: MutableState<String?>,
    noteBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<GuardIssues?>,
    explained: SnapshotStateMap<Long, String>,
    returnKey: String,
    reload: MutableState<Int>
) {
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("🛡 NEXORA Guard", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The extra button appears only when business is exactly "hop"; any other value leaves
            // just the title and close button.
            if (business == "hop") {
                HopNoteMiniButton()
            }
            TextButton(onClick = onClose) { Text("Close") }
        }
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each pair is a tab key and its label. The key is what gets stored in and compared
            // against tab.value, while the label is only displayed. The selected tab is drawn as a
            // filled Button with a no-op click, so pressing it again writes nothing.
            listOf("open" to "Open", "resolved" to "Fixed", "dismissed" to "Dismissed").forEach { (k, l) ->
                if (tab.value == k) Button(onClick = {}) { Text(l) }
                else OutlinedButton(onClick = { tab.value = k }) { Text(l) }
            }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("AI keeps checking your data. Problems move to \"Fixed\" by themselves once corrected.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f), style = MaterialTheme.typography.bodySmall)

            // The daily-note control exists only on the open tab. Switching tabs hides it without
            // clearing note.value.
            if (tab.value == "open") {
                // A null note means it has not been fetched or the last fetch failed. Once a note
                // is stored, the button is replaced by the note card for as long as the holder
                // keeps it.
                if (note.value == null)
                    OutlinedButton(
                        onClick = {
                            noteBusy.value = true
                            scope.launch {
                                // A failed fetch is swallowed and not copied into error.value, so
                                // note stays null and the button reappears for another try.
                                try {
                                    note.value = GuardApi.digest(token, business)
                                } catch (e: Exception) {
                                } finally {
                                    // Clearing the busy flag in finally re-enables the button
                                    // after both success and failure.
                                    noteBusy.value = false
                                }
                            }
                        },
                        enabled = !noteBusy.value
                    ) {
                        Text(if (noteBusy.value) "Pulling your day together…" else "📝 Today’s Daily Note")
                    }
                else Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF7C3AED).copy(alpha = 0.10f)) {
                    // This branch runs only when note.value is non-null, so the empty fallback
                    // just satisfies the nullable type.
                    Text(note.value ?: "", Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium, lineHeight = 20.sp)
                }
            }

            if (error.value != null) Text(error.value ?: "", color = MaterialTheme.colorScheme.error)
            val d = data.value
            // The spinner needs both data and error to be null. For example, when data is null and
            // an error is set, only the error text is shown.
            if (d == null && error.value == null) Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.height(20.dp).width(20.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)); Text("Checking…")
            }
            else if (d != null && d.issues.isEmpty())
                // An empty list reads as "all clear" only on the open tab; the Fixed and Dismissed
                // tabs show a neutral message.
                Text(if (tab.value == "open") "✅ All clear — nothing needs your attention." else "Nothing here.",
                    color = Color(0xFF16A34A), fontWeight = FontWeight.SemiBold)
            else d?.issues?.forEach { issue ->
                Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, sevColor(issue.severity).copy(alpha = 0.5f))) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("${sevLabel(issue.severity)} · ${issue.area}", color = sevColor(issue.severity), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                        Text(issue.title, fontWeight = FontWeight.SemiBold)
                        issue.detail?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        explained[issue.id]?.let { guardInboxBodyText(it) }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            issue.action?.let { act -> Button(onClick = { guardInboxOpenAction(act, returnKey, onClose) }) { guardInboxActionLabel(act) } }
                            if (explained[issue.id] == null) OutlinedButton(onClick = { guardInboxMarkExplaining(explained, issue, scope, token, business) }) { Text("Explain") }
                            if (tab.value == "open") TextButton(onClick = { guardInboxStartDismiss(scope, token, business, issue, reload) }) { Text("Dismiss") }
                            else if (tab.value == "dismissed") TextButton(onClick = { guardInboxStartReload(scope, token, business, issue, reload) }) { Text("Reopen") }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Provides small composables and click handlers for the guard inbox that share MutableState
 * holders for the selected tab, the busy flag and the note text. Sending a note sets the busy flag
 * before launching the note task, and the busy label reads that same flag to pick its text.
 */
// Small Compose content pieces and click helpers of the guard inbox screen.

private fun guardInboxNoop() {}

@Composable
private fun RowScope.guardInboxButtonLabel(label: String) { Text(label) }

/**
 * Argument order is swapped on the way through, since guardInboxSetTab takes the state first and
 * the key second.
 */
private fun guardInboxSelectTab(k: String, tab: MutableState<String>) { setInboxTab(tab, k) }

@Composable
private fun RowScope.guardInboxOutlinedLabel(label: String) { Text(label) }

private fun guardInboxSendNote(
    scope: CoroutineScope,
    noteBusy: MutableState<Boolean>,
    token: String,
    business: String,
    note: MutableState<String?>,
) {
    // The busy flag is set synchronously before the coroutine starts, so the label changes at
    // once; the note task receives the same flag.
    setInboxNoteBusy(noteBusy, true)
    scope.launch { generateInboxNote(token, business, note, noteBusy) }
}

@Composable
private fun RowScope.guardInboxBusyLabel(noteBusy: MutableState<Boolean>) {
    Text(if (inboxNoteBusy(noteBusy)) "✨ Writing today's note…" else "✨ Today's AI note")
}

@Composable
private fun guardInboxNoteContent(n: String) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("✨ Today's note", fontWeight = FontWeight.Bold)
        // The note text goes through parseSimpleMarkdownBold rather than being shown raw.
        Text(
            parseSimpleMarkdownBold(n),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/*
 * Renders the Guard inbox. It shows the last scan time, lets the user start a scan, switches
 * between open, dismissed and resolved issues, and offers per-issue actions. One effect loads the
 * scan state once. A second effect, keyed on the tab and a reload counter, fetches that tab's
 * response map with "counts" and "shown" into inbox. Scan, dismiss and restore all bump the
 * counter to refetch. Explanations are cached by issue id, and the fix button hands off through
 * shared navigation state before closing.
 */
/**
 * returnKey is only handed to guardInboxOpenAction when a fix button is tapped, so the destination
 * screen can route back here.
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
    val explained = remember { mutableStateMapOf<Long, String>() }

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
                                    guardInboxOpenAction(action, returnKey, onClose)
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
    // Shows the dismiss note and restore confirmation asked for above.
    DukanAlert.Host()
}

/**
 * Returns 0 when counts is not a map, the key is absent or the value is not a Number; for example,
 * mapOf("critical" to 2) with k = "warning" gives 0.
 */
private fun count(counts: Any?, k: String): Number = ((counts as? Map<*, *>)?.get(k) as? Number) ?: 0

/*
 * Guard inbox helpers: composables for message text and action labels, a navigation handler that
 * writes into HopMode's shared state, and launchers that run explain, reload or dismiss work on a
 * scope the caller supplies. Each launcher returns at once and passes the caller's map or reload
 * state to the suspend work.
 */
// Helpers used by the guard inbox: the message text, the action handler and
// label, and the explain, reload and dismiss launches.
@Composable
internal fun guardInboxBodyText(txt: String) {
    Text(
        parseSimpleMarkdownBold(txt),
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(10.dp),
    )
}

/** Opens the in-app destination for a Guard suggestion, then closes the inbox.
 *  A document target is opened directly; otherwise the view is navigated to,
 *  pre-filling a new document when the action names a party, and remembering
 *  the return key so the user can come back to Guard. */
internal fun guardInboxOpenAction(act: GuardAction, returnKey: String, onClose: () -> Unit) {
    val m = HopMode
    // A document id takes precedence, so any view or party on the same action is ignored.
    if (act.docId != null) {
        // Deep-link via the cross-screen open-document request.
        m.openDoc.value = act.docId
    } else {
        // A missing view becomes an empty string, which is still navigated to and compared with
        // returnKey.
        val view = act.view ?: ""
        if (act.partyId != null) {
            // The triple is view, party id, party type, with the type defaulting to "customer".
            m.newDocFor.value = Triple(view, act.partyId, act.partyType ?: "customer")
        }
        // For example, returnKey "alerts" with view "invoices" stores "guard:alerts". A blank key,
        // or a key equal to the target view, records no return window.
        if (returnKey.isNotBlank() && returnKey != view) HopHomeReturn.window = "guard:$returnKey"
        m.navigate.value = view
    }
    // The inbox closes on both branches.
    onClose()
}

@Composable
internal fun RowScope.guardInboxActionLabel(act: GuardAction) {
    // Falls back to "Open" when the action has no label.
    Text(act.label ?: "Open")
}

internal fun guardInboxMarkExplaining(
    explained: SnapshotStateMap<Long, String>,
    issue: GuardIssue,
    scope: CoroutineScope,
    token: String,
    business: String,
) {
    // The placeholder is stored under the issue id before the coroutine starts, so the inbox shows
    // progress at once.
    explained[issue.id] = "✨ Thinking…"
    scope.launch { explainInboxIssue(token, business, issue, explained) }
}

/** Reopens the issue in the background and reloads the inbox afterwards. */
internal fun guardInboxStartReload(
    scope: CoroutineScope,
    token: String,
    business: String,
    issue: GuardIssue,
    reloadState: MutableState<Int>,
) {
    scope.launch {
        reopenInboxIssue(token, business, issue, reloadState)
    }
}

/** Dismisses the issue in the background and reloads the inbox afterwards. */
internal fun guardInboxStartDismiss(
    scope: CoroutineScope,
    token: String,
    business: String,
    issue: GuardIssue,
    reloadState: MutableState<Int>,
) {
    scope.launch {
        dismissInboxIssue(token, business, issue, reloadState)
    }
}
