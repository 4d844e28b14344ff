/*
 * Guard inbox helpers: composables for message text and action labels, a navigation handler that
 * writes into HopMode's shared state, and launchers that run explain, reload or dismiss work on a
 * scope the caller supplies. Each launcher returns at once and passes the caller's map or reload
 * state to the suspend work.
 */
package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.hop.HopMode
import com.talterel.nexora20.ui.screens.HopHomeReturn
import com.talterel.nexora20.ui.screens.parseSimpleMarkdownBold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        if (returnKey.isNotBlank() && returnKey != view) HopHomeReturn.setWindow("guard:$returnKey")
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
    explained: SnapshotStateMap<String, String>,
    issue: GuardIssue,
    scope: CoroutineScope,
    token: String,
    business: String,
) {
    // The placeholder is stored under the issue id before the coroutine starts, so the inbox shows
    // progress at once.
    explained[issue.id] = "✨ Thinking…"
    scope.launch { guardInboxExplainIssue(explained, issue, token, business) }
}

/** Runs the issue's action in the background and reloads the inbox afterwards. */
internal fun guardInboxStartReload(
    scope: CoroutineScope,
    token: String,
    business: String,
    issue: GuardIssue,
    reloadState: MutableState<Int>,
) {
    scope.launch {
        guardInboxReloadAfterAction(token, business, issue, reloadState)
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
        guardInboxDismissIssue(token, business, issue, reloadState)
    }
}
