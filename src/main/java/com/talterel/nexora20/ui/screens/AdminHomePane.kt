package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.ui.hop.HopJsonApi
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Missing keys, JSON null, objects and arrays all give null. A string primitive is parsed as a
 * number.
 */
private fun JsonObject.num(key: String): Long? =
    get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asLong
/**
 * Numbers and booleans come back as their text form. Objects, arrays and JSON null give null.
 */
private fun JsonObject.str(key: String): String? =
    get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString

/**
 * Gives "—" for null, blank or unparseable input. Minutes are truncated: 125 min shows "2 h ago",
 * and 3000 min shows "2 days ago". A future timestamp gives negative minutes, so it shows "just
 * now".
 */
private fun ago(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    return runCatching {
        val mins = (System.currentTimeMillis() - OffsetDateTime.parse(iso).toInstant().toEpochMilli()) / 60_000
        when {
            mins < 1 -> "just now"
            mins < 60 -> "$mins min ago"
            mins < 1440 -> "${mins / 60} h ago"
            else -> "${mins / 1440} days ago"
        }
    }.getOrDefault("—")
}

@Composable
fun AdminHomePane(session: UserSession) {
    val ctx = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }

    // This is keyed on reload, so each Refresh restarts it and cancels any request still running.
    // With no token it returns and leaves data and err unchanged, so the pane stays on "Loading…".
    // A failure keeps earlier data and sets err.
    LaunchedEffect(reload) {
        val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@LaunchedEffect
        runCatching { HopJsonApi.get(tok, "/api/v1/admin/overview").asJsonObject }
            .onSuccess { data = it; err = null }
            .onFailure { err = it.message }
    }

    // The remember has no keys, so the date is fixed when the pane first composes and is not
    // updated by Refresh or after midnight. Locale.ENGLISH keeps weekday and month names in
    // English on every device.
    val todayLabel = remember {
        SimpleDateFormat("EEEE, d MMM", Locale.ENGLISH).format(Date())
    }
    // Uses the hour at first composition. 23:00 to 04:59 falls through to "Hello".
    val greeting = remember {
        when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
            in 5..11 -> "Good morning"
            in 12..16 -> "Good afternoon"
            in 17..22 -> "Good evening"
            else -> "Hello"
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Hero
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(
                    Brush.linearGradient(listOf(scheme.primary, scheme.secondary, scheme.tertiary)),
                ),
        ) {
            // The 45 dp offset pushes part of the blob past the top-right corner. The clip on the
            // parent Box trims it to the rounded card.
            HomeBlob(scheme.onPrimary, 150.dp, Modifier.align(Alignment.TopEnd).offset(45.dp, (-45).dp), 0.14f)
            Column(Modifier.padding(18.dp)) {
                Text(
                    todayLabel.uppercase(Locale.ROOT),
                    color = scheme.onPrimary.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium,
                    letterSpacing = 1.2.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "$greeting, ${session.greetingName()}",
                    color = scheme.onPrimary,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                // Any scope other than "founder", including while data is still null, shows the
                // admin wording.
                Text(
                    "${if (data?.str("scope") == "founder") "Founder Zone" else "Admin Zone"} · ${
                        if (data?.str("scope") == "founder") "Founder · every company" else "Owner · your team"
                    }",
                    color = scheme.onPrimary.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // After a failed refresh, the error shows above the last data that loaded.
        err?.let { Text(it, color = scheme.error, style = MaterialTheme.typography.bodySmall) }

        val d = data
        // Returning here skips everything below, including the Refresh button, until a load
        // succeeds.
        if (d == null) {
            if (err == null) Text("Loading…", style = MaterialTheme.typography.bodySmall)
            return@Column
        }
        val founder = d.str("scope") == "founder"

        // Stat grid.
        val stats = buildList {
            // Companies, Logins and Signed in today show "—" when missing. The other counts fall
            // back to "0".
            if (founder) add("Companies" to (d.num("companies")?.toString() ?: "—"))
            add("Logins" to (d.num("logins")?.toString() ?: "—"))
            add("Signed in today" to (d.num("active_today")?.toString() ?: "—"))
            add("Sign-ins waiting" to (d.num("sign_in_waiting")?.toString() ?: "0"))
            add("AI calls today" to (d.num("ai_calls_today")?.toString() ?: "0"))
            add("Switched off" to (d.num("switched_off")?.toString() ?: "0"))
            if (founder) add("Team requests" to (d.num("team_requests_pending")?.toString() ?: "0"))
        }
        // Pairs the cards: founders get 7 stats in 4 rows, others get 5 in 3 rows. The last row
        // then holds one card.
        stats.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { (label, value) -> AdminNumberCard(label, value, Modifier.weight(1f)) }
                // The Spacer takes the empty half, so a lone card stays the same width as the
                // cards in full rows.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        if (founder) AdminAiBalanceCard()
        if (founder) AdminLoginsDevicesCard()

        // Each element of the array is read as an object. A missing array shows the empty text.
        val trials = d.getAsJsonArray("trials_ending")?.map { it.asJsonObject } ?: emptyList()
        AdminSection(
            "Trials ending in 7 days",
            if (trials.isEmpty()) "None — no trial ends this week." else null,
        ) {
            trials.forEach { t ->
                val name = t.str("login") ?: ""
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.width(34.dp).height(34.dp).background(scheme.primaryContainer, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // An empty login leaves the avatar blank.
                        Text(name.take(1).uppercase(Locale.ROOT), color = scheme.onPrimaryContainer, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    // take(10) keeps the yyyy-MM-dd part of an ISO-8601 timestamp.
                    Text(
                        "ends ${t.str("ends")?.take(10) ?: ""}",
                        color = Color(0xFF92400E),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Health — a green dot marks an ok row, a red one a problem.
        val h = d.getAsJsonObject("health")
        // The whole Health section is left out when the response has no "health" object.
        if (h != null) {
            AdminSection("Health", null) {
                // Server, Database and Phone app are always green. Last backup is green whenever a
                // timestamp exists, whatever its age. Disk is green below 85% used, and a missing
                // value counts as 0. Email is green only when email_ready is true.
                val rows = listOf(
                    Triple("Server", "Running · up ${h.str("server_up_hours") ?: "—"} h", true),
                    Triple("Last backup", ago(h.str("last_backup_at")), h.str("last_backup_at") != null),
                    Triple("Database", "${h.str("database_mb") ?: "—"} MB", true),
                    Triple(
                        "Disk free",
                        "${h.str("disk_free_gb") ?: "—"} GB (${h.str("disk_used_pct") ?: "—"}% used)",
                        (h.num("disk_used_pct") ?: 0L) < 85,
                    ),
                    Triple(
                        "Phone app",
                        "Version ${h.str("app_version") ?: "—"} · ${ago(h.str("app_published_at"))}",
                        true,
                    ),
                    Triple("Email sending", if (h.str("email_ready")?.toBoolean() == true) "Ready" else "Not set up", h.str("email_ready")?.toBoolean() == true),
                )
                rows.forEach { (label, value, ok) ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.width(10.dp).height(10.dp).background(
                                if (ok) Color(0xFF16A34A) else Color(0xFFDC2626),
                                CircleShape,
                            ),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(label, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        Text(value, color = scheme.onSurface.copy(alpha = 0.75f), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // Only bumps the key. data is not cleared, so the old figures stay up until the new
        // response arrives.
        TextButton(onClick = { reload++ }, modifier = Modifier.align(Alignment.End)) {
            Text("Refresh")
        }
    }
}

@Composable
private fun AdminNumberCard(label: String, value: String, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = scheme.surface,
        border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.4f)),
        shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text(value, color = scheme.primary, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(label, color = scheme.onSurface.copy(alpha = 0.65f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun AdminSection(title: String, emptyText: String?, content: @Composable () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = scheme.surface,
        border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.4f)),
        shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // A non-null emptyText replaces the content, and content is never invoked.
            if (emptyText != null) {
                Text(emptyText, color = scheme.onSurface.copy(alpha = 0.65f), style = MaterialTheme.typography.bodySmall)
            } else {
                content()
            }
        }
    }
}

// A soft round blob of the hero card's decoration.
@Composable
private fun HomeBlob(color: Color, size: androidx.compose.ui.unit.Dp, modifier: Modifier, alpha: Float) {
    Box(modifier.width(size).height(size).background(color.copy(alpha = alpha), CircleShape))
}
