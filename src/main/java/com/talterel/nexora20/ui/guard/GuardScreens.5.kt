/*
 * Keeps the Guard inbox's Compose state behind small getter and setter helpers and shows the inbox
 * dialog. GuardInbox creates each piece of state once with remember, then a LaunchedEffect keyed
 * on the tab and the reload counter clears the old result, calls GuardApi.issues and stores either
 * the issues or the error message. The bar-icon helpers open and close the inbox through a Boolean
 * state, and dismissing also bumps a reload counter. GuardInbox hands every state object to
 * guardInboxContent, so the content works on the same instances.
 */
package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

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
    val explained = remember { mutableStateMapOf<String, String>() }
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
            // If the exception has no message, error stays null, so data and error are both null
            // after the failure.
            setInboxError(error, e.message)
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
            guardInboxContent(
                business = business, onClose = onClose, tab = tab, scope = scope,
                token = token, note = note, noteBusy = noteBusy, error = error,
                data = data, explained = explained, returnKey = returnKey,
                reload = reload,
            )
        }
    }
}
