package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.launch

/**
 * File-level counter shared by every briefing on screen; it is reset to 1 each time a briefing
 * enters composition.
 */
private var revealSeq = 0

// HopMyDay: the daily briefing built from /hop/engage/my-day; each strip is a
// tinted box that opens its feature page on tap.
private val MD_NAVY = Color(0xFF0F1E4A)
private val MD_MUTED = Color(0xFF64748B)
private val MD_LINE = Color(0xFFE2E8F0)

@Composable
fun HopMyDayBriefing(onOpenPage: (String) -> Unit) {
    // This returns before any remember call, so non-business users get no state and no fetch.
    if (!HopEngage.isBusiness()) return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without an access token nothing is drawn. The fetch below is keyed on this token, so a new
    // token fetches the day again.
    val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    var day by remember { mutableStateOf<com.google.gson.JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var explain by remember { mutableStateOf<com.google.gson.JsonObject?>(null) }
    var explaining by remember { mutableStateOf(false) }
    var showChecks by remember { mutableStateOf(false) }
    var waitLeft by remember { mutableStateOf(0) }
    // Restart the reveal sequence once when the briefing enters composition.
    remember { revealSeq = 1; 0 }
    // Each change of waitLeft restarts this effect, giving one decrement per second. For example,
    // 3 shows 3s, 2s, 1s and then stops at 0.
    LaunchedEffect(waitLeft) {
        if (waitLeft > 0) {
            kotlinx.coroutines.delay(1000)
            waitLeft -= 1
        }
    }

    LaunchedEffect(tok) {
        // runCatching also catches a reply that is not a JSON object. A failure only sets err and
        // leaves day null.
        runCatching { HopJsonApi.get(tok, "/api/v1/hop/engage/my-day").asJsonObject }
            .onSuccess { day = it }
            .onFailure { err = it.message }
    }

    val d = day
    // Until the fetch succeeds, this text stands in for the whole briefing and turns red once err
    // is set.
    if (d == null) {
        Text(err ?: "Reading your books…", color = if (err != null) Color(0xFFB91C1C) else MD_MUTED, fontSize = 14.sp)
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Greeting.
        Reveal(0) {
            Text(str(d, "hero_line").orEmpty().ifBlank { "Your day" },
                color = Color(0xFF111827), fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            str(d, "flash")?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = MD_MUTED, fontSize = 12.sp)
            }
        }

        // Explain button.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MD_NAVY,
            onClick = { explaining = true; scope.launch {  } },
        ) {
            // Order matters: an explanation in progress outranks the countdown, and the countdown
            // outranks "Explained below".
            val label = when {
                explaining -> "Explaining…"
                waitLeft > 0 -> "Try again in ${waitLeft}s"
                explain != null -> "Explained below"
                else -> "↗ For me?"
            }
            Text(label, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        }

        // Explainer sheet.
        explain?.let { e ->
            BriefBox(bg = Color(0xFFFFFBEB), accent = Color(0xFFFDE68A)) {
                Text("📖", fontSize = 18.sp)
                Spacer(Modifier.height(6.dp))
                Text(str(e, "where").orEmpty(), fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = Color(0xFF111827))
                SectionTitle("What changed & why")
                (e["what_changed"] as? JsonArray)?.forEach {
                    Text("• " + it.asString, color = Color(0xFF334155), fontSize = 13.sp)
                }
                SectionTitle("Almost")
                // The entries' content is not shown; each entry adds the same fixed sentence, so
                // only the count of "almost" matters.
                arr(e, "almost").forEach {
                    Text("✨ This is how Nexora almost got caught out — silently fixed before you noticed.",
                        color = Color(0xFF334155), fontSize = 13.sp)
                }
                SectionTitle("Worth a peek")
                (e["pages"] as? JsonArray)?.forEach {
                    Text("· " + it.asString, color = Color(0xFF334155), fontSize = 13.sp)
                }
            }
        }

        // The error moves here only while no explanation is shown or pending.
        err?.takeIf { explain == null && !explaining && day != null }?.let {
            Text(it, color = Color(0xFFB91C1C), fontSize = 12.sp)
        }
        // Do first — open actions.
        obj(d, "collect")?.let { c ->
            val acts = arr(c, "actions")
            // An empty actions list hides the "Do first" title as well.
            if (acts.isNotEmpty()) {
                SectionTitle("Do first")
                acts.forEach { ActionRow(it, tok) }
            }
        }

        // Alerts.
        arr(d, "alerts").forEach {
            BriefBox(bg = Color(0xFFFEF2F2), accent = Color(0xFFFECACA), onClick = { onOpenPage("alerts") }) {
                Text("⚠️", fontSize = 15.sp); Spacer(Modifier.height(6.dp))
                Text(str(it, "title").orEmpty(), fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Color(0xFF111827))
            }
        }
        // Pulse, stock, insight, milestone and streak.
        obj(d, "pulse")?.let { pulse ->
            val line = str(pulse, "line")?.takeIf { it.isNotBlank() }
            if (line != null) {
                BriefBox(bg = Color(0xFFF8FAFC), accent = MD_LINE, onClick = { onOpenPage("pulse") }) {
                    Text("Your Pulse", fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Color(0xFF111827))
                    Spacer(Modifier.height(6.dp))
                    Text(line, color = Color(0xFF475569), fontSize = 12.sp)
                }
            }
        }
        obj(d, "stock")?.let { s ->
            val n = num(s, "count").toInt()
            if (n > 0) BriefBox(bg = Color(0xFFF8FAFC), accent = MD_LINE, onClick = { onOpenPage("stock") }) {
                Text("Stock: $n running low", fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Color(0xFF111827))
            }
        }
        obj(d, "insight")?.let { i ->
            BriefBox(bg = Color(0xFFEEF2FF), accent = Color(0xFFC7D2FE), onClick = { onOpenPage("insight") }) {
                Text("Insight", fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Color(0xFF111827))
            }
        }
        obj(d, "milestone")?.let { m ->
            BriefBox(bg = Color(0xFFECFDF5), accent = Color(0xFFA7F3D0)) {
                Text("Milestone", fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Color(0xFF111827))
            }
        }
        obj(d, "streak")?.let { st ->
            val line = str(st, "line")?.takeIf { it.isNotBlank() }
            if (line != null) Text(line, color = MD_MUTED, fontSize = 13.sp)
        }

        // Health score; tapping toggles the checks.
        obj(d, "health")?.let { h ->
            val score = num(h, "score").toInt()
            // Each tap flips showChecks; the score itself is truncated to an Int.
            BriefBox(bg = Color.White, accent = MD_LINE, onClick = { showChecks = !showChecks }) {
                Text("Health $score", fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Color(0xFF111827))
            }
        }
    }
}
