package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.update.ActiveUi
import java.io.File
import kotlinx.coroutines.delay

/**
 * Shows the bank-statement file held in [BankStmtShare.pending]. Outside the Business UI the user is
 * told where the statement is read and may keep or discard it. In the Business UI the user picks
 * the bank (skipped when there is exactly one non-cash account), then [HopBankStatementScreen]
 * takes over.
 */
@Composable
fun BankStmtShareHost() {
    val file = BankStmtShare.pending.value ?: return
    val ctx = LocalContext.current
    // All state is keyed on the file, so a newly shared statement starts fresh.
    var inBusiness by remember(file) { mutableStateOf(ActiveUi.current == "business") }
    var told by remember(file) { mutableStateOf(false) }

    // Poll until the user switches to the Business UI.
    LaunchedEffect(file) {
        while (!inBusiness) {
            delay(500)
            inBusiness = ActiveUi.current == "business"
        }
    }

    if (!inBusiness) {
        if (!told) {
            AlertDialog(
                onDismissRequest = { told = true },
                title = { Text("Bank statement") },
                text = {
                    Text(
                        "${file.name}\n\nBank statements are read in the Business UI. " +
                            "Open the Business UI and NEXORA asks which bank it is of."
                    )
                },
                confirmButton = { TextButton(onClick = { told = true }) { Text("Keep") } },
                dismissButton = { TextButton(onClick = { done(file) }) { Text("Discard") } },
            )
        }
        // After Keep, nothing is shown but the file stays pending and the polling effect keeps
        // running, so the bank flow opens once the Business UI becomes active.
        return
    }

    // Without an access token nothing is shown and the file stays pending.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    var banks by remember(file) { mutableStateOf<List<Pair<Long, String>>?>(null) }
    var err by remember(file) { mutableStateOf<String?>(null) }
    var chosen by remember(file) { mutableStateOf<Pair<Long, String>?>(null) }

    LaunchedEffect(file) {
        try {
            val arr = HopJsonApi.get(token, "/api/v1/hop/bank-accounts").asJsonObject.getAsJsonArray("accounts")
            val mapped = arr.mapNotNull { el ->
                val o = el.asJsonObject
                val type = o.get("account_type")?.takeUnless { it.isJsonNull }?.asString ?: ""
                if (type == "cash") null
                else {
                    // Accounts without an id are dropped. A missing or null account_type counts as
                    // non-cash, so such accounts stay in the list.
                    val id = o.get("id")?.takeUnless { it.isJsonNull }?.asLong ?: return@mapNotNull null
                    id to (o.get("name")?.takeIf { !it.isJsonNull }?.asString ?: "Bank")
                }
            }
            banks = mapped
            // Only one usable bank — skip the picker entirely.
            if (mapped.size == 1) chosen = mapped.first()
        } catch (e: Throwable) {
            // Any failure, including an unexpected JSON shape, ends the fetch with this message
            // and no list.
            err = e.message ?: "Could not load your banks"
        }
    }

    // Copied to a local so the smart cast to non-null holds; the same goes for list below.
    val selected = chosen
    if (selected != null) {
        HopBankStatementScreen(
            cashAccountId = selected.first,
            accountName = selected.second,
            seedFile = file,
            onBack = { done(file) },
        )
        return
    }

    val list = banks
    // Also true when an empty list leaves chosen unset, in which case the "Add your bank first"
    // dialog shows instead.
    if (list == null && err == null) return   // silent while we fetch
    AlertDialog(
        onDismissRequest = { done(file) },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { done(file) }) { Text(if (list != null && list.isNotEmpty()) "Cancel" else "Close") } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (list == null || list.isEmpty()) "Add your bank first" else "Which bank is this statement of?",
                    Modifier.weight(1f),
                )
                HopNoteMiniButton()
            }
        },
        text = {
            when {
                // err is a delegated state variable, so it cannot be smart-cast after the null
                // check; the elvis only satisfies the type checker. An error takes priority over
                // any list.
                err != null -> Text(err ?: "")
                list == null || list.isEmpty() -> Text(
                    "A statement is read into one bank account. Open Menu › Money › " +
                        "Cash & Bank, tap + Add account, then share the statement again."
                )
                else -> Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    Text(file.name, maxLines = 1)
                    list.forEach { (id, name) ->
                        TextButton(onClick = { chosen = id to name }, modifier = Modifier.fillMaxWidth()) {
                            Text(name, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        },
    )
}

/**
 * Clears pending before deleting, so the host stops showing even if deleting fails. The whole
 * parent directory goes, not just the file.
 */
private fun done(file: File) {
    BankStmtShare.pending.value = null
    // Remove the temp dir holding the shared file, with everything in it.
    runCatching { file.parentFile?.deleteRecursively() }
}
