package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

@Composable
fun HopRemindersScreen(
    token: String,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()

    var data by remember { androidx.compose.runtime.mutableStateOf<JsonObject?>(null) }
    var err by remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var msg by remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var reload by remember { androidx.compose.runtime.mutableStateOf(0) }
    var tab by remember { androidx.compose.runtime.mutableStateOf(0) }  // 0 = list, 1 = how it works

    // Keyed on token and reload, so a new token or any reload++ cancels the running fetch and
    // starts a fresh one. On failure data is left as it was, so a previous list stays on screen
    // under the error.
    LaunchedEffect(token, reload) {
        runCatching { hopGetJson(token, "/api/v1/hop/reminders/today") }
            .onSuccess { data = it.asJsonObject; err = null }
            .onFailure { err = it.message }
    }

    // Posts an empty JSON body; on success shows ok's message and triggers a reload.
    fun post(path: String, ok: (JsonObject) -> String) {
        // Runs in the composition's scope, so a send still in flight is cancelled if the screen
        // leaves composition.
        scope.launch {
            // On success, reload++ re-runs the LaunchedEffect above, so the counts refresh after
            // every send.
            runCatching { hopPostJson(token, path, JsonObject()).asJsonObject }
                .onSuccess { resp -> msg = ok(resp); err = null; reload++ }
                .onFailure { err = it.message; msg = null }
        }
    }

    Column(modifier = modifier.padding(16.dp)) {
        Text("Today's Reminders", style = MaterialTheme.typography.headlineSmall)

        // Switching tabs clears both banners, so a result from one visit does not linger into the
        // next.
        TabRow(selectedTabIndex = tab) {
            listOf("List", "How it works").forEachIndexed { i, label ->
                Tab(selected = tab == i, onClick = {
                    tab = i; msg = null; err = null
                }, text = { Text(label) })
            }
        }

        Spacer(Modifier.height(8.dp))

        when (tab) {
            0 -> {
                err?.let { e ->
                    Spacer(Modifier.height(8.dp))
                    Text(e, color = MaterialTheme.colorScheme.error)
                }
                msg?.let { m ->
                    Spacer(Modifier.height(8.dp))
                    Text(m, color = MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.height(12.dp))

                // Copied into a local so it can be smart-cast; the delegated state property cannot
                // be.
                val current = data
                val summary = current?.optJson("summary")
                // data stays null until the first fetch succeeds, so a failed first load shows the
                // error with "Loading…" beneath it.
                if (current == null) {
                    Text("Loading…")
                } else if (summary == null) {
                    Text("No reminders data.")
                } else {
                    Row {
                        Button(onClick = {
                            post("/api/v1/hop/reminders/send-me/summary") { resp ->
                                "Today's list sent to ${resp.t("sent_to")}"
                            }
                        }) { Text("Send today's list to me (WhatsApp + SMS)") }
                        Spacer(Modifier.width(8.dp))
                        Button(onClick = {
                            post("/api/v1/hop/reminders/send-me/backup") { resp ->
                                "Backup sent to ${resp.t("sent_to")}"
                            }
                        }) { Text("Send backup reminder to me") }
                    }

                    Spacer(Modifier.height(12.dp))

                    StatsRow(summary)

                    val patterns = current.optJsonArray("agent_weekday_patterns")
                    // The section is hidden when the key is missing or the array is empty.
                    if (patterns != null && patterns.size() > 0) {
                        Spacer(Modifier.height(16.dp))
                        Text("Agents with an established pattern for today's weekday",
                            style = MaterialTheme.typography.titleMedium)
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Each element must be a JSON object; asJsonObject throws on anything
                            // else.
                            items(patterns.toList()) { pj ->
                                val p = pj.asJsonObject
                                Text("  ${p.t("name")} usually sends on ${p.t("usual_weekdays")}")
                            }
                        }
                    }
                }
            }
            1 -> {
                // Remembered inside this branch, so it is dropped whenever tab 0 is shown and the
                // section is collapsed again on return.
                var howOpen by remember { androidx.compose.runtime.mutableStateOf(false) }
                TextButton(onClick = { howOpen = !howOpen }) { Text("How it works") }
                if (howOpen) HowItWorksContent()
            }
        }
    }
}

@Composable
private fun StatsRow(summary: JsonObject) {
    // Each count is nullable, and a missing count is shown as 0.
    listOf(
        "Reminders sent today" to summary.optInt("sent_today"),
        "Postponed today" to summary.optInt("postponed_today"),
        "Overdue (need follow-up)" to summary.optInt("overdue"),
        "Postponed far" to summary.optInt("postponed_far"),
        "Never contacted" to summary.optInt("never_contacted"),
        "Remaining" to summary.optInt("remaining"),
    ).forEach { (label, n) ->
        Text("$label: ${n ?: 0}")
    }
}

@Composable
private fun HowItWorksContent() {
    val steps = listOf(
        "What gets tracked" to "When you score an agent in HOP, the system records when you sent a reminder message and whether you used the auto-copied script (did_send_reminder), and what you actually sent (reminder_sent_text). Postpones and history are tracked separately — see the API docs for details.",
        "Why it matters" to "Shows you exactly which agents need a reminder today, and which already have one going out — replacing manually warming up messages in Excel/a chat tool",
        "Sending the list to yourself" to "Tap \"Send today's list to me\" to get it both on your WhatsApp (formatted text) and as an Excel (.xlsx) attachment — or use the same flow from the Telegram bot. To set a WhatsApp number you add it yourself in Settings → WhatsApp numbers; the email one is set once by admin in Settings → Company settings.",
        "Sending yourself a backup" to "Tap \"Send backup reminder\" to get reminded to export your HOP data as Excel for safekeeping (admin often manages this for all roles).",
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        steps.forEach { (title, detail) ->
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(detail)
        }
    }
}
