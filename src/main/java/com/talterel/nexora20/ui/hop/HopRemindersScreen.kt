package com.talterel.nexora20.ui.hop

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.util.HopDocLayout
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow

/**
 * A blank date is returned unchanged instead of being passed to the formatter.
 */
private fun formatDate(ymd: String): String = if (ymd.isBlank()) ymd else HopDocLayout.vyaparDate(ymd)

/**
 * Returns "" when the key is missing, JSON null, or an object or array, so callers never handle
 * null. Numbers come back as their string form.
 */
private fun JsonObject.optString(k: String): String = get(k)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString ?: ""

@Composable
fun HopRemindersScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val scheme = MaterialTheme.colorScheme
    // With no stored access token the screen renders nothing. The token is read once per
    // composition, and the fetch below is keyed only on reload, so a changed token alone does not
    // refetch.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    // Created once per composition lifetime. The en-IN locale formats amounts in rupees with
    // Indian digit grouping.
    val inr = remember { NumberFormat.getCurrencyInstance(Locale("en", "IN")) }
    var data by remember { mutableStateOf<JsonObject?>(null) }
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    val reloadState = remember { mutableStateOf(0) }
    var reload by reloadState
    val howOpen = remember { mutableStateOf(false) }
    // 0 = Payments, 1 = Service.
    var tab by remember { mutableStateOf(0) }

    // Runs on first composition and again each time reload is incremented. A failed fetch sets err
    // but keeps any earlier data, so stale lists stay visible under the error.
    LaunchedEffect(reload) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/reminders").asJsonObject }
            .onSuccess {
                data = it
                err = null
            }
            .onFailure { err = it.message }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Reminders", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("Payments", "Service").forEachIndexed { i, label ->
                FilterChip(selected = tab == i, onClick = { tab = i; msg = null; err = null }, label = { Text(label) })
            }
        }

        if (tab == 1) {
            ServiceReminders(token)
            // Leaves the Column lambda early, so nothing of the Payments tab is composed while
            // Service is selected.
            return@Column
        }

        Text(
            "Money to collect. Tap WhatsApp or Email to remind the customer — your message from Settings → Sharing.",
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurface.copy(alpha = 0.65f),
        )

        // Posts an empty JSON object and clears the previous message and error first, so only this
        // call's outcome is shown.
        fun bulk(path: String, successLabel: String) {
            scope.launch {
                msg = null
                err = null
                runCatching { HopJsonApi.post(token, path, JsonObject()).asJsonObject }
                    .onSuccess {
                        // Takes "marked_paid" when present, otherwise "count", otherwise 0. This
                        // lets one handler report the result of both bulk endpoints.
                        val n = it.get("marked_paid")?.asInt ?: it.get("count")?.asInt ?: 0
                        msg = "$successLabel for $n bill(s)."
                        // Triggers the LaunchedEffect above to refetch, so the buckets reflect the
                        // bills just changed.
                        reload++
                    }
                    .onFailure { err = it.message }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { bulk("/api/v1/hop/reminders/mark-paid", "Marked paid") }, modifier = Modifier.weight(1f)) {
                Text("Mark paid")
            }
            OutlinedButton(onClick = { bulk("/api/v1/hop/reminders/send-bulk", "Reminders sent") }, modifier = Modifier.weight(1f)) {
                Text("Send reminder")
            }
        }
        msg?.let { Text("✓ $it", style = MaterialTheme.typography.bodySmall, color = Color(0xFF16A34A)) }

        err?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = scheme.error) }

        // With no data yet, "Loading…" shows only while there is no error. After a failed first
        // load, only the error text is shown.
        val d = data ?: run {
            if (err == null) Text("Loading…")
            return@Column
        }
        val totals = d.getAsJsonObject("totals")
        val buckets = listOf(
            Triple("overdue", "Overdue", Color(0xFFDC2626)),
            Triple("today", "Due today", Color(0xFFD97706)),
            Triple("soon", "Due in ${d.optString("soon_days")} days", Color(0xFF2563EB)),
        )
        // True when at least one of the three buckets has an entry. This picks between the "To
        // collect" header and the "All clear" summary.
        val anyDue = listOf("overdue", "today", "soon").any { d.getAsJsonArray(it).size() > 0 }
        var expanded by remember { mutableStateOf(false) }

        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = scheme.surface,
            border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.45f)),
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp)) {
                Row(
                    Modifier.fillMaxWidth().clickable { expanded = !expanded },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (anyDue) "To collect" else "All clear",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(if (expanded) "▲" else "▼", color = scheme.onSurface.copy(alpha = 0.65f))
                }
                if (expanded) {
                    listOf("overdue", "today", "soon").forEach { key ->
                        Text(
                            "$key: ${d.getAsJsonArray(key).size()}",
                            style = MaterialTheme.typography.bodySmall,
                            color = scheme.onSurface.copy(alpha = 0.65f),
                        )
                    }
                }
            }
        }

        if (!anyDue) {
            val later = d.getAsJsonObject("later")
            // A missing "later" object counts as zero bills and falls through to the
            // nothing-to-collect text.
            val n = later?.get("count")?.asInt ?: 0
            Text(
                if (n > 0) {
                    "Nothing due in the next ${d.optString("soon_days")} days. $n unpaid bill${if (n == 1) "" else "s"} (${inr.format(later?.get("total")?.asDouble ?: 0.0)}) fall due later — the first on ${formatDate(later?.optString("next_due") ?: "")}."
                } else {
                    "Nothing to collect right now — no unpaid sale invoice. 🎉"
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Empty buckets are skipped entirely. The header total is read from "totals" under the
        // same key and shows 0 when absent.
        for ((key, title, accent) in buckets) {
            val items = d.getAsJsonArray(key).map { it.asJsonObject }
            if (items.isEmpty()) continue
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("$title · ${items.size}", Modifier.weight(1f), color = accent, fontWeight = FontWeight.Bold)
                Text(inr.format(totals?.get(key)?.asDouble ?: 0.0), color = accent, fontWeight = FontWeight.Bold)
            }
            for (o in items) {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = scheme.surface,
                    shadowElevation = 1.dp,
                    border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.45f)),
                ) {
                    ReminderCard(o, ctx, scope, token, inr, scheme, msgState, errState, reloadState)
                }
            }
        }

        HowRemindersSection(!anyDue, d, howOpen, scheme)

        Text(
            "Turn on automatic reminders and the morning email in Settings → Reminders.",
            style = MaterialTheme.typography.labelSmall,
            color = scheme.onSurface.copy(alpha = 0.55f),
        )

        // Clears the success message but leaves err until the next successful fetch.
        ReminderList(listOf("overdue", "today", "soon").flatMap { k -> d.getAsJsonArray(k).map { it.asJsonObject } },
            ctx, token, msgState, errState, reloadState, scope)
    }
}

// Collapsible "How reminders work" help section; always expanded while the list is empty.
@Composable
private fun HowRemindersSection(
    empty: Boolean,
    d: JsonObject,
    howOpen: MutableState<Boolean>,
    cs: ColorScheme
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A tap flips howOpen even while the list is empty, with no visible change until items
        // appear.
        Row(
            Modifier.fillMaxWidth().clickable { howOpen.value = !howOpen.value },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("How reminders work", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The arrow uses the same open-or-empty test as the early return below; change both
            // together or the arrow will not match what is shown.
            Text(if (howOpen.value || empty) "▲" else "▼", color = cs.onSurface.copy(alpha = 0.55f))
        }
        // When collapsed and the list is not empty, stop after the header. An empty list ignores
        // howOpen, so the steps always show.
        if (!howOpen.value && !empty) return@Column
        val soon = d.t("soon_days")
        // A missing key, zero or a negative value gives the "due on the bill date" wording; 15
        // gives "due 15 days after the bill date".
        val defDays = d.get("default_due_days")?.asInt ?: 0
        listOf(
            "1. Every sale invoice not fully paid comes here by itself — nothing to type.",
            "2. Its due date = the bill's payment terms (the Terms on the bill or the party's " +
                "credit days)" +
                if (defDays > 0) "; a bill with none is due $defDays days after the bill date."
                else "; a bill with none is due on the bill date.",
            "3. It shows when it is overdue, due today, or due in the next $soon days " +
                "(Settings → Reminders).",
            "4. Tap WhatsApp, SMS or Email on a bill — the message (bill, amount, pay link) is " +
                "your own from Settings → Sharing.",
            "5. A payment saved against the bill takes it off this list.",
            "6. Service tab: items with \"Service every (days)\" that you sold — AMC / filter " +
                "change reminders."
        ).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun ReminderList(items: List<JsonObject>, ctx: Context, token: String,
    msg: MutableState<String?>, err: MutableState<String?>,
    reload: MutableState<Int>, scope: CoroutineScope) {
    // Refresh: bump the reload counter and clear the status message.
    TextButton(onClick = { reloadReminders(reload, msg) }) { Text("Refresh") }
    // One row of actions per reminder; an empty list shows only the Refresh button.
    items.forEach {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pill("WhatsApp Open", BrandOrange, Color.White) {
                // If no app can open the link, the failure is swallowed, so the post below still
                // records the reminder as sent.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.t("whatsapp_url")))) }
                post(scope, token, msg, err, reload, "/api/v1/hop/reminders/${it.t("id")}/whatsapp") { "Noted — reminder sent on WhatsApp" } }
            Pill("Send SMS", Color(0xFF16A34A), Color.White) {
                openSms(ctx, it.t("phone"), it.t("text"))
                post(scope, token, msg, err, reload, "/api/v1/hop/reminders/${it.t("id")}/whatsapp") { "Noted — reminder sent by SMS" } }
            Pill("Send Email", BrandPink, Color.White) {
                // Sending happens through the request alone, with no local app opened; the status
                // text comes from the response's "sent_to" field.
                post(scope, token, msg, err, reload, "/api/v1/hop/reminders/${it.t("id")}/email") { r -> "Emailed ${r.t("sent_to")}" } }
        }
    }
}

/** Pill-shaped action button. */
@Composable
private fun Pill(label: String, bg: Color, fg: Color, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a percentage, so the corners take half the height and the ends
    // come out fully round.
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = bg) {
        Text(label, color = fg, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
    }
}

@Composable
fun ServiceReminders(token: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }
    // Keyed on the reload counter, so bumping reload.value refetches. Earlier data is not cleared,
    // so the old list stays visible while reloading.
    LaunchedEffect(reload.value) {
        err.value = null
        val out = runCatching { hopGetJson(token, "/api/v1/hop/reminders/service-status") }
        if (out.isSuccess) data.value = out.getOrThrow()
        if (out.isFailure) err.value = out.exceptionOrNull()?.message ?: "Failed to load"
    }
    // Posts the action for a service line; on success shows `ok` and reloads the list.
    fun mark(line: String, action: String, ok: String) {
        scope.launch {
            val o = runCatching {
                hopPostJson(token, "/api/v1/hop/reminders/service/$line/$action", JsonObject())
            }
            // Incrementing reload restarts the LaunchedEffect above, which refetches the list so
            // the marked line shows its new state.
            o.onSuccess { msg.value = ok; err.value = null; reload.value++ }
            // If the exception has no message, err becomes null and no error card is shown.
            o.onFailure { e -> err.value = e.message; msg.value = null }
        }
    }
    val s = data.value
    HopScreenScaffold(title = "Service reminders", hint = "Mark a service done to reset its clock.", onBack = onBack) {
        // The spinner shows only on first load with no error. After a failed reload, the earlier
        // data and the error card appear together.
        if (s == null && err.value == null) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = HopColors.Cyan)
            }
        }
        err.value?.let { HopGlassCard { HopBodyText(it) } }
        msg.value?.let { HopGlassCard { HopBodyText(it) } }
        if (s != null) {
            // Without a "due" array, no cards are drawn.
            val rows = s.getAsJsonArray("due")
            rows?.forEach { el ->
                val o = el.asJsonObject
                val line = o.hopStr("line")
                val state = o.hopStr("state", "scheduled")
                // A value that isn't a whole number, such as "12.5", or a missing one shows as 0.
                val lastKm = o.hopNum("last_service_km").toIntOrNull() ?: 0
                val nextKm = o.hopNum("next_service_km").toIntOrNull() ?: 0
                HopGlassCard {
                    // For example, "OIL_CHANGE" becomes "Oil change".
                    Text(
                        line.replace("_", " ").lowercase().replaceFirstChar { c -> c.uppercase() },
                        color = HopColors.TextPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        Text("State:", color = HopColors.TextSecondary, style = MaterialTheme.typography.bodyMedium)
                        HopStatusChip(
                            label = state.replace("_", " "),
                            color = when (state) {
                                "overdue" -> HopColors.Warning
                                "no_clock_set" -> HopColors.TextSecondary
                                else -> HopColors.LimeBright
                            }
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    HopBodyText("Last serviced at ${lastKm}km · due ${nextKm}km")
                    Spacer(Modifier.height(8.dp))
                    HopPrimaryButton("Mark ${line.replace("_", " ").lowercase()} done") {
                        // The raw line value, underscores included, goes into the URL path and the
                        // success message.
                        mark(line, "done", "Marked $line done")
                    }
                }
            }
        }
    }
}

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

/** Draws one reminder card: its party, balance, due line and action buttons. */
@Composable
private fun ReminderCard(
    it: JsonObject,
    ctx: Context,
    scope: CoroutineScope,
    token: String,
    inr: NumberFormat,
    scheme: ColorScheme,
    msgState: MutableState<String?>,
    errState: MutableState<String?>,
    reloadState: MutableState<Int>
) {
    val party = it.t("party")
    // A missing balance falls back to 0.0, so the card shows a zero amount rather than failing.
    val balance = it.get("balance")?.asDouble ?: 0.0
    // A missing days value falls back to 0, which means no overdue label is shown.
    val days = it.get("days")?.asInt ?: 0
    val number = it.t("number")
    val dueDate = it.t("due_date")
    val lastReminded = it.t("last_reminded")
    // Only a negative days value means overdue: -1 gives " · 1 day late" and -3 gives " · 3 days
    // late". Zero or positive days adds nothing to the due line.
    val overdueLabel = when {
        days < 0 -> " · ${-days} day${if (days == -1) "" else "s"} late"
        else -> ""
    }

    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the party name take the leftover width, which keeps the balance at
            // the row's right edge.
            Text(
                text = party,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = inr.format(balance),
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            text = "${number} · due ${fd(dueDate)}$overdueLabel",
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurface.copy(alpha = 0.7f)
        )
        if (lastReminded.isNotBlank()) {
            Text(
                text = "Last reminded ${fd(lastReminded.take(10))}",
                style = MaterialTheme.typography.labelSmall,
                color = scheme.onSurface.copy(alpha = 0.55f)
            )
        }
        // Action row of pill buttons; the email one is shown only when the party has an email.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                onClick = {
                    onWhatsAppReminderClick(this, it, ctx, scope, token, msgState, errState, reloadState)
                },
                shape = RoundedCornerShape(50),
                color = Color(0xFFDCFCE7)
            ) {
                Text("WhatsApp", Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            }
            Surface(
                onClick = {
                    onEditReminderClick(ctx, it, scope, token, msgState, errState, reloadState)
                },
                shape = RoundedCornerShape(50),
                color = Color(0xFFFEF3C7)
            ) {
                Text("Edit", Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            }
            if (it.t("email").isNotBlank()) {
                Surface(
                    onClick = {
                        onEmailReminderClick(it, scope, token, msgState, errState, reloadState)
                    },
                    shape = RoundedCornerShape(50),
                    color = Color(0xFFDBEAFE)
                ) {
                    Text("Email", Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
        }
    }
}

// Loads the service reminders and lists them per section (overdue, today, soon).
@Composable
private fun ServiceReminders(token: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val scheme = MaterialTheme.colorScheme
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Only changes to this counter matter, not its value.
    var reload by remember { mutableStateOf(0) }

    // Runs again whenever reload changes. A failed fetch keeps the last loaded data on screen and
    // only sets err. A successful fetch clears err.
    LaunchedEffect(reload) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/reminders/service").asJsonObject }
            .onSuccess { data = it; err = null }
            .onFailure { err = it.message }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(
            "Services due for items you sold (AC, RO, generator…). Set \"Service every (days)\" on the item to start.",
            color = scheme.onSurface.copy(alpha = 0.65f),
            style = MaterialTheme.typography.bodySmall
        )
        msg?.let { Text("✓ $it", color = Color(0xFF16A34A), style = MaterialTheme.typography.bodySmall) }
        err?.let { Text(it, color = scheme.error, style = MaterialTheme.typography.bodySmall) }

        val d = data
        // Until the first successful load, the rest of the column is skipped, including the
        // Refresh button. "Loading…" shows only while no error is set.
        if (d == null) {
            if (err == null) Text("Loading…")
            return@Column
        }

        val sections = listOf(
            Triple("overdue", "Service overdue", Color(0xFFDC2626)),
            Triple("today", "Service due today", Color(0xFFD97706)),
            Triple("soon", "Service in ${t(d, "soon_days")} days", Color(0xFF2563EB))
        )
        // The response must carry an array under each of the three keys. The empty-state text
        // shows only when all three are empty.
        val allEmpty = sections.all { (KEY, _, _) -> d.getAsJsonArray(KEY).size() == 0 }
        if (allEmpty) Text("No service due right now.", style = MaterialTheme.typography.bodyMedium)

        sections.forEach { (KEY, label, color) ->
            val items = d.getAsJsonArray(KEY).map { it.asJsonObject }
            // Empty sections get no header.
            if (items.isEmpty()) return@forEach
            Text("$label · ${items.size}", color = color, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            items.forEach { r ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = scheme.surface,
                    shadowElevation = 1.dp,
                    border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.45f))
                ) {
                    // The row reports results through msg and err. Its last callback bumps reload
                    // to refetch the list.
                    ServiceReminderRow(r, scheme, ctx, scope, token, { msg = it }, { err = it }) { reload++ }
                }
            }
        }

        // "Refreshed" is set at the click, before the new fetch finishes.
        TextButton(onClick = { reload++; msg = "Refreshed" }) { Text("Refresh") }
    }
}

// ── Service reminders ─────────────────────────────────────────────────────────
// One card per due service reminder: who, what, when it was sold and when the
// service is due, plus buttons to remind by WhatsApp or SMS or mark it done.

@Composable
private fun ServiceReminderCard(
    it: JsonObject,
    scheme: ColorScheme,
    ctx: Context,
    mark: (line: String, action: String, ok: String) -> Unit,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(it.t("party"), fontWeight = FontWeight.SemiBold)
        Text(it.t("item"), style = MaterialTheme.typography.bodyMedium)
        // A missing "days" field counts as 0, so no late suffix is shown; -1 reads " · 1 day late"
        // and -3 reads " · 3 days late".
        val days = it.get("days")?.asInt ?: 0
        val sold = fd(it.t("sold_on"))
        val due = fd(it.t("due_date"))
        // Negative days means the service is overdue.
        val late = if (days < 0) " \u00b7 ${-days} day${if (days == -1) "" else "s"} late" else ""
        Text(
            "Sold $sold \u00b7 service due $due$late",
            color = scheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
        )
        // A blank "last_reminded" hides this line; otherwise only its first ten characters are
        // passed to fd.
        it.t("last_reminded").takeIf { s -> s.isNotBlank() }?.let { last ->
            Text(
                "Reminded ${fd(last.take(10))}",
                color = scheme.onSurface.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pill("WhatsApp", Color(0xFFDCFCE7), Color(0xFF166534)) {
                runCatching {
                    // runCatching swallows a failed launch, such as no app for the link or a bad
                    // URL, and the reminder is still marked after it.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.t("whatsapp_url"))))
                }
                // mark gets the line id, an action key and the confirmation text to show.
                mark(it.t("line_id"), "whatsapp", "Noted \u2014 service reminder sent")
            }
            Pill("SMS", Color(0xFFFEF3C7), Color(0xFF92400E)) {
                openSms(ctx, it.t("phone"), it.t("text"))
                mark(it.t("line_id"), "whatsapp", "Noted \u2014 service reminder sent by SMS")
            }
            Pill("Done", Color(0xFFE0E7FF), Color(0xFF3730A3)) {
                mark(it.t("line_id"), "done", "Service done \u2014 next one counted from today")
            }
        }
    }
}

// Bumps the reload counter so the list is fetched again, and clears the status message.
private fun reloadReminders(reload: MutableState<Int>, msg: MutableState<String?>) {
    reload.value = reload.value + 1
    msg.value = null
}

// ── Small readers and actions the reminder pages share ────────────────────────

private val BrandOrange = Color(0xFFEA580C)
private val BrandPink = Color(0xFFDB2777)

private fun JsonObject.t(k: String): String = optString(k)
@JvmName("tCall")
private fun t(o: JsonObject, k: String): String = o.optString(k)
private fun fd(ymd: String): String = formatDate(ymd)
private fun JsonObject.hopStr(k: String, default: String = ""): String = optString(k).ifBlank { default }
private fun JsonObject.hopNum(k: String): String = optString(k)
private fun JsonObject.optInt(k: String): Int? = optString(k).toDoubleOrNull()?.toInt()
private fun JsonObject.optJson(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
private fun JsonObject.optJsonArray(k: String): com.google.gson.JsonArray? = get(k)?.takeIf { it.isJsonArray }?.asJsonArray

/** Posts an empty body to [path]; on success shows [ok]'s text and reloads, else the error. */
private fun post(
    scope: CoroutineScope, token: String, msg: MutableState<String?>, err: MutableState<String?>,
    reload: MutableState<Int>, path: String, ok: (JsonObject) -> String,
) {
    scope.launch {
        runCatching { hopPostJson(token, path, JsonObject()).asJsonObject }
            .onSuccess { r -> msg.value = ok(r); err.value = null; reload.value = reload.value + 1 }
            .onFailure { err.value = it.message; msg.value = null }
    }
}

/** WhatsApp: opens the prepared link, then records the reminder as sent. */
private fun onWhatsAppReminderClick(
    row: androidx.compose.foundation.layout.RowScope, it: JsonObject, ctx: Context, scope: CoroutineScope, token: String,
    msg: MutableState<String?>, err: MutableState<String?>, reload: MutableState<Int>,
) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.t("whatsapp_url"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    post(scope, token, msg, err, reload, "/api/v1/hop/reminders/${it.t("id")}/whatsapp") { "Noted — reminder sent on WhatsApp" }
}

/** Edit: hands the reminder text to any app so it can be changed before sending, then records it. */
private fun onEditReminderClick(
    ctx: Context, it: JsonObject, scope: CoroutineScope, token: String,
    msg: MutableState<String?>, err: MutableState<String?>, reload: MutableState<Int>,
) {
    runCatching {
        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, it.t("text")), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    post(scope, token, msg, err, reload, "/api/v1/hop/reminders/${it.t("id")}/whatsapp") { "Noted — reminder sent" }
}

private fun onEmailReminderClick(
    it: JsonObject, scope: CoroutineScope, token: String,
    msg: MutableState<String?>, err: MutableState<String?>, reload: MutableState<Int>,
) = post(scope, token, msg, err, reload, "/api/v1/hop/reminders/${it.t("id")}/email") { r -> "Emailed ${r.t("sent_to")}" }

/** One due service line: its card, with each button's action posted for the line. */
@Composable
private fun ServiceReminderRow(
    it: JsonObject, scheme: ColorScheme, ctx: Context, scope: CoroutineScope, token: String,
    onMsg: (String) -> Unit, onErr: (String?) -> Unit, onReload: () -> Unit,
) {
    ServiceReminderCard(it, scheme, ctx) { line, action, ok ->
        scope.launch {
            runCatching { hopPostJson(token, "/api/v1/hop/reminders/service/$line/$action", JsonObject()) }
                .onSuccess { onMsg(ok); onErr(null); onReload() }
                .onFailure { e -> onErr(e.message) }
        }
    }
}
