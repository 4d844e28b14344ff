package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.screens.HopDrawerDest
import com.talterel.nexora20.ui.screens.hopScreensForLink
import java.text.NumberFormat
import java.util.Locale
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.google.gson.JsonArray
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.TrendingDown
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.border
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.runtime.State
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlinx.coroutines.delay

private val MD_NAVY = Color(0xFF0F1E4A)
private val MD_GOLD = Color(0xFFF59E0B)
private val MD_INK = Color(0xFF0F172A)
internal val MD_MUTED = Color(0xFF64748B)
private val MD_LINE = Color(0xFFE2E8F0)

// ══════════════════════════════════════════════════════════════════════
//  HOP MY DAY
//
//  Small readers for Gson JsonObject fields. A missing or mistyped field
//  gives null, "", 0.0 or an empty list instead of throwing.
// ══════════════════════════════════════════════════════════════════════
internal fun JsonObject.obj(key: String): JsonObject? =
    get(key)?.takeIf { it.isJsonObject }?.asJsonObject

private fun JsonObject.num(key: String): Double =
    get(key)?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0

private fun JsonObject.arr(key: String): List<JsonObject> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray
        ?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()

/** Formats an amount in Indian grouping with no decimals, prefixed by the rupee sign. */
private fun rupees(v: Double): String {
    // Rounds to whole rupees, so 99.6 shows as "₹100".
    val format = NumberFormat.getNumberInstance(Locale("en", "IN")).apply { maximumFractionDigits = 0 }
    return "\u20b9" + format.format(v)
}

/** Green from 80, amber from 50, red below. */
private fun healthColor(score: Int): Color = when {
    score >= 80 -> Color(0xFF047857)
    score >= 50 -> Color(0xFFB45309)
    else -> Color(0xFFB91C1C)
}

@Composable
fun HopMyDayCard(onOpenPage: (String) -> Unit, onOpenDay: () -> Unit) {
    // My Day is the business dashboard; other accounts see nothing.
    if (!HopEngage.isBusiness()) return
    val ctx = LocalContext.current
    // Without an access token the card renders nothing and makes no request.
    val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return

    // Both stay null until their first successful fetch.
    val day = remember { mutableStateOf<JsonObject?>(null) }
    val forYou = remember { mutableStateOf<JsonObject?>(null) }
    val settings = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }

    // Reruns when the token changes or the personalize dialog bumps reload. A failed or non-object
    // response is swallowed and leaves the previous value on screen, so the card keeps the last
    // good data instead of blanking.
    LaunchedEffect(tok, reload.value) {
        runCatching { HopJsonApi.get(tok, "/api/v1/hop/engage/my-day").asJsonObject }.getOrNull()?.let { day.value = it }
        runCatching { HopJsonApi.get(tok, "/api/v1/hop/engage/for-you").asJsonObject }.getOrNull()?.let { forYou.value = it }
    }

    // Page key -> label for drawer destinations and linkable screens.
    val pages = remember { (HopDrawerDest.entries.associate { it.key to it.label } + hopScreensForLink().toMap()) }

    Surface(
        onClick = onOpenDay,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, MD_LINE),
    ) {
        HopMyDayCardBody(day, settings, forYou, pages, onOpenPage)
    }
    if (settings.value) {
        // Any change in the dialog increments reload, which restarts the effect above and
        // refetches both endpoints.
        HopPersonalizeDialog(onClose = { settings.value = false }, onChanged = { reload.value++ })
    }
}

internal fun openPage(onOpenPage: (String) -> Unit, key: String) = onOpenPage(key)

@Composable
fun HopMyDayCardBody(
    day: MutableState<JsonObject?>,
    settings: MutableState<Boolean>,
    forYou: MutableState<JsonObject?>,
    pages: Map<String, String>,
    onOpenPage: (String) -> Unit,
) {
    // Hero = the card's headline: amount + label, streak line beneath.
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Header row: icon + "My day" + health score pill + gear.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(18.dp), tint = MD_GOLD)
            Text("My day", color = MD_INK, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp).weight(1f))
            val health = dayValue(day)?.let { obj(it, "health") }
            if (health != null) {
                // toInt drops any fraction of the score before it picks the colour.
                val score = num(health, "score").toInt()
                val hc = healthColor(score)
                Surface(shape = RoundedCornerShape(999.dp), color = hc.copy(alpha = 0.08f), border = BorderStroke(1.dp, hc.copy(alpha = 0.25f))) {
                    HealthScoreBadge(score, hc)
                }
            }
            // Remembered with no keys, so the lambda keeps the settings state from the first
            // composition.
            val settingsClick = remember { { toggleSettings(settings) } }
            IconButton(settingsClick, Modifier.size(36.dp)) { myDayIconContent() }
        }
        val dayNow = dayValue(day)
        if (dayNow == null) {
            Text("Reading your books…", color = MD_MUTED, fontSize = 14.sp)
        } else {
            val headline = str(dayNow, "headline")
            // Split a leading rupee amount from the rest of the headline.
            val match = Regex("""^(-?₹[\d,.]+)\s+(.*)$""").find(headline)
            // A headline such as "₹1,234 spent today" splits into "₹1,234" and "spent today", and
            // a minus sign before the rupee sign is kept. Without whitespace after the amount
            // there is no match, and the whole headline is shown as one line.
            if (match != null) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(match.groupValues[1], color = MD_INK, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
                    Text(match.groupValues[2], color = Color(0xFF334155), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 6.dp, bottom = 2.dp))
                }
            } else {
                Text(headline, color = MD_NAVY, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            val streak = obj(dayNow, "streak")
            // The streak line is shown only when it is present and not blank.
            val line = streak?.let { str(it, "line") }?.takeIf { it.isNotBlank() }
            if (line != null) Text(line, color = MD_MUTED, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.myday_tap_for), color = MD_MUTED, fontSize = 12.sp)
                Icon(Icons.Outlined.AutoAwesome, null, Modifier.padding(start = 4.dp).size(13.dp), tint = MD_GOLD)
                Text(stringResource(R.string.myday_explain), color = Color(0xFF2563EB), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 3.dp))
            }
        }

        // "For you" capsules: the screens whose key is a known page. Rendered only
        // when non-empty, in a horizontal scroll.
        val forYouObj = forYouValue(forYou)
        // A missing "For you" object or screens array gives an empty list, which hides the whole
        // section.
        val screens = forYouObj?.let { arr(it, "screens") } ?: emptyList()
        // Screens whose key is not in pages are dropped, so every capsule has a page to open.
        val visible = screens.filter { pages.containsKey(str(it, "key")) }
        if (visible.isNotEmpty()) {
            HorizontalDivider(color = Color(0xFFF1F5F9))
            Text(stringResource(R.string.myday_for_you), color = Color(0xFF94A3B8), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                visible.forEach { p ->
                    val key = str(p, "key")
                    val label = str(p, "label")
                    // A blank label falls back to the page title after its last "→ ", so "Money →
                    // Budgets" shows "Budgets". A title without an arrow is shown whole.
                    val shown = if (label.isBlank()) { pages[key]?.substringAfterLast("→ ")?.trim() ?: key } else label
                    // Either the key or the shown text mentioning WhatsApp, in any case, gives the
                    // capsule the green colours.
                    val whatsapp = key.contains("whatsapp", ignoreCase = true) || shown.contains("WhatsApp", ignoreCase = true)
                    val bg = if (whatsapp) Color(0xFFECFDF5) else Color(0xCCEEF2FF)
                    val bd = if (whatsapp) Color(0xFFA7F3D0) else Color(0xFFE0E7FF)
                    // Keyed on the callback and the key, so each capsule's click is rebuilt only
                    // when one of them changes.
                    val onClick = remember(onOpenPage, key) { { openPage(onOpenPage, key) } }
                    Surface(onClick = onClick, shape = RoundedCornerShape(999.dp), color = bg, border = BorderStroke(1.dp, bd)) {
                        DayLabel(shown, whatsapp)
                    }
                }
            }
        }
    }
}

@Composable
private fun HealthScoreBadge(score: Int, hc: Color) {
    Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The dot takes hc at 80% alpha, so it reads slightly lighter than the text drawn in full
        // hc.
        Box(Modifier.size(6.dp).background(hc.copy(0.8f), CircleShape))
        // The score is shown as given and is never clamped, so 130 renders as "Health 130/100".
        Text("Health $score/100", Modifier.padding(start = 6.dp),
            color = hc, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun DayLabel(label: String, wa: Boolean) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The null content description leaves the icon out of accessibility services, so only the
        // label text is announced; the icon and the green text color both appear only when wa is
        // true.
        if (wa) Icon(Icons.AutoMirrored.Outlined.Chat, null, Modifier.padding(end = 5.dp).size(13.dp),
            tint = Color(0xFF047857))
        // maxLines = 1 keeps a long label on one line, and the overflow is clipped.
        Text(label,
            color = if (wa) Color(0xFF065F46) else Color(0xFF312E81),
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
fun HopPersonalizeDialog(onClose: () -> Unit, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken()
    val p = remember { mutableStateOf<JsonObject?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }

    // Sends the changed preferences and stores the server's reply, or its error message.
    fun save(body: Map<String, Any>) {
        // Without a token, toggling does nothing and the switch does not move.
        if (tok == null) return
        scope.launch {
            runCatching {
                // The body carries only the toggled key, and the whole reply then replaces p.
                HopJsonApi.put(tok, "/api/v1/hop/engage/prefs", body).asJsonObject
            }.onSuccess {
                // Both switches read only from this reply, so a toggle shows its new position only
                // after the PUT succeeds; on failure it stays where it was.
                p.value = it
                msg.value = "Saved."
                // The parent hears of the change only after a successful save.
                onChangedSafe(onChanged)
            }.onFailure {
                msg.value = it.message
            }
        }
    }

    // Keyed on tok, so the load runs again whenever the token value changes.
    LaunchedEffect(tok) {
        // A failed load is ignored and leaves p null, so the dialog keeps showing "Loading…".
        if (tok != null) runCatching {
            HopJsonApi.get(tok, "/api/v1/hop/engage/prefs").asJsonObject
        }.onSuccess { p.value = it }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Button(
                onClick = onClose,
            ) { Text("Done") }
        },
        title = { Text("Engagement & nudges", fontWeight = FontWeight.SemiBold, fontSize = 16.sp) },
        text = {
            val pv = p.value
            if (pv == null) {
                Text("Loading…", color = MaterialColors.Mute, fontSize = 13.sp)
                // This returns from the text lambda only: the switches are not drawn until prefs
                // arrive, while the Done button still shows.
                return@AlertDialog
            }
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A missing key counts as on, so a reply without these fields shows both switches
                // enabled.
                val novaOn = pv.get("nova_messages_enabled")?.asBoolean ?: true
                val nudges = pv.get("nudges_enabled")?.asBoolean ?: true
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Auto NOVA nudges", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        Text(
                            "Short suggestions on a timer. Turn off for quiet devices, your inbox stays empty.",
                            fontSize = 11.sp,
                            color = MaterialColors.Mute,
                        )
                    }
                    Switch(
                        checked = novaOn,
                        onCheckedChange = {
                            save(mapOf("nova_messages_enabled" to it))
                        },
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Focus / calendar nudges", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        Text(
                            "When on, the backend can line up a nudge about an hour before a calendar block starts.",
                            fontSize = 11.sp,
                            color = MaterialColors.Mute,
                        )
                    }
                    Switch(
                        checked = nudges,
                        onCheckedChange = {
                            save(mapOf("nudges_enabled" to it))
                        },
                    )
                }
                // The last message stays until another save replaces it.
                msg.value?.let { HopInlineNotice(it) }
            }
        },
    )
}

@Composable
private fun HopPersonalizeDialog(tok: String, onClose: () -> Unit, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val pState = remember { mutableStateOf<JsonObject?>(null) }
    val msgState = remember { mutableStateOf<String?>(null) }
    // Keyed on pState.value, so the load runs again whenever the state goes back to null. If
    // loadPrefs returns null the state stays null and the spinner remains, because the key has not
    // changed.
    LaunchedEffect(pState.value) {
        if (pState.value == null) loadPrefs(tok)?.let { pState.value = it }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text("Done", color = MD_NAVY) }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val prefs = pState.value
                if (prefs == null) {
                    // Prefs still loading
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    PrefRow(
                        "Learn my screens (For you)",
                        "Home shows the screens and questions you use most, by time of day.",
                        prefs.get("personalize")?.asBoolean == true,
                    ) { hopPersonalizeDialogSave(tok, scope, onChanged, pState, msgState, mapOf("personalize" to it)) }
                    PrefRow(
                        "Morning brief on my phone",
                        "One line at 9 am: money to collect, low stock, things to check.",
                        prefs.get("brief_push")?.asBoolean == true,
                    ) { hopPersonalizeDialogSave(tok, scope, onChanged, pState, msgState, mapOf("brief_push" to it)) }
                    Text(
                        "Nexora AI language",
                        color = MD_INK, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // A missing ai_lang counts as "auto", so the Auto chip is selected.
                    val lang = prefs.get("ai_lang")?.asString ?: "auto"
                    // takeIf guards asString against a JSON null or object. A missing or
                    // non-primitive value becomes "", which the hint below shows as Hinglish; only
                    // "english" shows English.
                    val auto = prefs.get("auto_now")?.takeIf { it.isJsonPrimitive }
                        ?.asString ?: ""

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for ((v, label) in listOf(
                            "auto" to "Auto", "english" to "English",
                            "hinglish" to "Hinglish",
                        )) {
                            // An ai_lang outside these three values leaves no chip selected and
                            // shows the fixed-language hint.
                            val sel = lang == v
                            Surface(
                                onClick = {
                                    hopPersonalizeDialogSave(tok, scope, onChanged, pState, msgState, mapOf("ai_lang" to v))
                                },
                                shape = RoundedCornerShape(999.dp),
                                color = if (sel) MD_NAVY else Color(0xFFF1F5F9),
                            ) {
                                Text(
                                    label,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                    color = if (sel) Color.White else MD_INK,
                                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    Text(
                        if (lang == "auto")
                            "Auto follows how you ask Ask Nexora — now: " +
                            (if (auto == "english") "English" else "Hinglish") + "."
                        else
                            "Explain my day always answers in this language.",
                        color = MD_MUTED, fontSize = 12.sp,
                    )
                }

                // Outside the prefs branch, so a message still shows while prefs are loading.
                if (msgState.value != null) {
                    Text(msgState.value!!, color = MD_MUTED, fontSize = 12.sp)
                }
            }
        },
    )
}

// Runs the callback and captures any thrown error in the returned Result.
private fun onChangedSafe(f: () -> Unit): Result<Unit> = runCatching { f() }

@Composable
private fun PrefRow(title: String, sub: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text column all width the switch leaves, so long titles wrap instead
        // of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = MD_INK, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = MD_MUTED, fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        // The switch only shows the passed-in state; it flips when the caller updates on after
        // onChange.
        Switch(checked = on, onCheckedChange = onChange)
    }
}

/**
 * File-level counter shared by every briefing on screen; it is reset to 1 each time a briefing
 * enters composition.
 */
private var revealSeq = 0

// HopMyDay: the daily briefing built from /hop/engage/my-day; each strip is a
// tinted box that opens its feature page on tap.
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
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val explainState = remember { mutableStateOf<com.google.gson.JsonObject?>(null) }
    var explain by explainState
    val explainingState = remember { mutableStateOf(false) }
    var explaining by explainingState
    val showChecksState = remember { mutableStateOf(false) }
    var showChecks by showChecksState
    val waitLeftState = remember { mutableStateOf(0) }
    var waitLeft by waitLeftState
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
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MD_NAVY) { DayHero(d) }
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
            onClick = {
                if (!explaining && waitLeft <= 0) {
                    explaining = true
                    scope.launch { explainBriefing(tok, explainState, waitLeftState, errState, explainingState) }
                }
            },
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
            SummaryCard(e)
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
        arr(d, "alerts").forEach { AlertRow(it, onOpenPage) }
        obj(d, "due_visits")?.let { v ->
            val n = num(v, "count").toInt()
            if (n > 0) DueVisitsCard(n, obj(v, "top"), onOpenPage)
        }
        str(d, "trend")?.takeIf { it.isNotBlank() }?.let { TrendCard(it, onOpenPage) }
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
                StockSummary(s, n)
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
                HealthScore(h, score, showChecksState, onOpenPage)
            }
        }
        arr(d, "checklist").forEach { BriefingRow(it) }
    }
}

/* ── SECTION 1 · THE DAY HERO ──────────────────────────────────────────
   A greeting, "here's where your day stands" (for THIS period), and the
   headline day-over-day change with a gold up/down arrow. If the numbers
   have no comparison yet, it shows plain totals and says so. */
@Composable
private fun DayHero(d: JsonObject) {
    val name = d.str("owner")
    val greeting = if (name.isBlank()) "Good to see you." else "Good to see you, $name."
    val label = d.str("label")

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp)
    ) {
        Text(greeting, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "Here's where your $label stands.",
            color = GreyText, fontSize = 13.sp
        )

        Spacer(Modifier.height(20.dp))

        // A missing has_prev counts as no comparison, which selects the plain-totals branch.
        val hasPrev = d.get("has_prev")?.asBoolean ?: false
        // Used only when the server sends no compare text or a blank one.
        val compare = d.str("compare").ifBlank { "vs your prior day" }
        // A missing change_up falls back to the up arrow.
        val changeUp = d.get("change_up")?.asBoolean ?: true

        if (hasPrev) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The gold ARROW carries the up/down direction — dollar
                // amounts stay in the default colour.
                Icon(
                    imageVector = if (changeUp) Icons.Outlined.TrendingUp
                                  else Icons.Outlined.TrendingDown,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp), tint = MD_GOLD
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    d.curr("change"),
                    color = Color.White,
                    fontSize = 28.sp, fontWeight = FontWeight.ExtraBold
                )
            }
            Spacer(Modifier.height(4.dp))
            Text("$label vs $compare", color = GreyText, fontSize = 13.sp)
        } else {
            // No earlier period to compare with — show plain totals
            // instead of a trend.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.BarChart, null, Modifier.size(26.dp), tint = MD_GOLD)
                Spacer(Modifier.width(10.dp))
                Text(
                    d.curr("sales"),
                    color = Color.White,
                    fontSize = 28.sp, fontWeight = FontWeight.ExtraBold
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "$label's sales so far · no comparison data for this yet",
                color = GreyText, fontSize = 13.sp
            )
        }
    }
}

/* ── SECTION 2 · EXPLAIN MY BUSINESS ▸ ─────────────────────────────────
   The WHOLE card is the button that asks for the explanation. The request
   itself, including clearing [explaining], is done by [fetchExplanation]. */
@Composable
private fun ColumnScope.ExplainButton(
    explaining: MutableState<Boolean>,
    explain: JsonObject?,
    waitLeft: Int,
    scope: CoroutineScope,
    fetchExplanation: suspend CoroutineScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable {
            // Ignore taps while a request runs or the wait is still counting down.
            if (!explaining.value && waitLeft <= 0) {
                // Set before launching so a second tap in the same frame sees true and is ignored.
                // Only fetchExplanation turns it back to false, so it must do so on every path or
                // the card stays disabled.
                explaining.value = true
                // waitLeft here is the value from the last composition, so a tap counts against
                // the countdown the card is showing.
                scope.launch(block = fetchExplanation)
            }
        },
        colors = CardDefaults.cardColors(containerColor = CardFill),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, GoldBorder)
    ) {
        Row(
            Modifier.padding(14.dp), Arrangement.Start, Alignment.CenterVertically
        ) {
            if (explaining.value) {
                CircularProgressIndicator(
                    Modifier.size(16.dp), color = MD_GOLD, strokeWidth = 2.dp
                )
            } else {
                Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(18.dp), tint = MD_GOLD)
            }
            Text(
                // Once explained, the label counts down until it can be asked again.
                when {
                    explain == null -> "Explain my day"
                    // This line shows only once an explanation exists, so a countdown never shows
                    // before the first request.
                    waitLeft > 0 -> "Explain again in ${waitLeft}s"
                    else -> "Explain again"
                },
                Modifier.padding(start = 10.dp), color = Color.White,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/* ── THE CARDS ──────────────────────────────────────────────────────── */

@Composable
private fun SummaryCard(e: JsonObject) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = CardFill),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, GoldBorder)
    ) {
        Column(Modifier.padding(14.dp).fillMaxWidth()) {
            TypeText(e.str("summary"), 15, MD_INK)
            // A tips value that is missing or not an array adds no bullets. Each element goes
            // through asString, so it must be a primitive.
            e.get("tips")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { t ->
                Text(
                    "• " + t.asString,
                    Modifier.padding(top = 4.dp),
                    color = Color(0xFF334155), fontSize = 14.sp
                )
            }
            Text(
                "Nexora AI · from your own books · nothing saved",
                Modifier.padding(top = 6.dp), color = MD_MUTED, fontSize = 11.sp
            )
        }
    }
}

@Composable
private fun AlertRow(a: JsonObject, onOpenPage: (String) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable {
            // The screen value goes to onOpenPage as is, with no fallback, unlike StockCard.
            onOpenPage(a.str("screen"))
        },
        colors = CardDefaults.cardColors(containerColor = CardFill),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, GoldBorder)
    ) {
        Column(Modifier.padding(12.dp).fillMaxWidth()) {
            Text(
                "⚠ ${a.str("title")}",
                color = Color(0xFF991B1B), fontSize = 14.sp, fontWeight = FontWeight.SemiBold
            )
            Text(a.str("detail"), color = Color(0xFF7F1D1D), fontSize = 13.sp)
        }
    }
}

@Composable
private fun DueVisitsCard(n: Int, top: JsonObject?, onOpenPage: (String) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onOpenPage("scheduled_visits") },
        colors = CardDefaults.cardColors(containerColor = CardFill),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, GoldBorder)
    ) {
        Column(Modifier.padding(12.dp).fillMaxWidth()) {
            // Only exactly one gets the singular; zero reads "0 sale-rep visits".
            Text(
                "📍 $n sale-rep visit${if (n == 1) "" else "s"} due to CHECK",
                color = MD_GOLD, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
            )
            // The most-overdue line is left out when no top visit is given; the count still shows.
            if (top != null) {
                Text(
                    "Most overdue: ${top.str("rep_name")} — ${top.str("customer_name")}",
                    color = Color(0xFFC9C4BC), fontSize = 13.sp
                )
            }
            Text(
                "Confirm each one in My Team ›", Modifier.padding(top = 4.dp),
                color = MD_GOLD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun InvoicesCard(total: String, oldestDays: Int, onOpenPage: (String) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onOpenPage("invoices") },
        colors = CardDefaults.cardColors(containerColor = CardFill),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, GoldBorder)
    ) {
        Column(Modifier.padding(12.dp).fillMaxWidth()) {
            Text(
                "Unpaid invoices: $total",
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
            )
            Text(
                "Oldest is $oldestDays days open.",
                color = Color(0xFFC9C4BC), fontSize = 13.sp
            )
            Text(
                "Open your ledger ›", Modifier.padding(top = 4.dp),
                color = MD_GOLD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun TrendCard(line: String, onOpenPage: (String) -> Unit) {
    // Opens the same invoices page as InvoicesCard.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onOpenPage("invoices") },
        colors = CardDefaults.cardColors(containerColor = CardFill),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, GoldBorder)
    ) {
        Column(Modifier.padding(12.dp).fillMaxWidth()) {
            Text(
                "📈 $line",
                color = Color(0xFF334155), fontSize = 14.sp
            )
        }
    }
}

@Composable
private fun StockCard(s: JsonObject, onOpenPage: (String) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable {
            // A missing or blank screen opens stock_reorder, so the card always leads somewhere.
            val screen = s.str("screen")
            onOpenPage(if (screen.isBlank()) "stock_reorder" else screen)
        },
        colors = CardDefaults.cardColors(containerColor = CardFill),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, Color(0x55FF6F5B))
    ) {
        Column(Modifier.padding(12.dp).fillMaxWidth()) {
            Text(
                s.str("headline"),
                color = Color(0xFFFF6F5B), fontSize = 14.sp, fontWeight = FontWeight.Bold
            )
            Text(s.str("detail"), color = Color(0xFFC9C4BC), fontSize = 13.sp)
            Text(
                // The label depends on whether the server named a target screen.
                if (s.str("screen").isBlank()) "Review ›" else "Open Stock & Reorder ›",
                Modifier.padding(top = 4.dp),
                color = MD_GOLD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun TypeText(text: String, size: Int = 14, color: Color = Color.White) {
    // Keyed on text, so a new text starts from "" instead of briefly showing the previous text in
    // full.
    var shown by remember(text) { mutableStateOf("") }
    // Restarting on a new text cancels the running reveal loop, so two loops never write to shown
    // at once.
    LaunchedEffect(text) {
        // Cosmetic reveal timing only; the text itself is never altered.
        // Skipped entirely when transitions are reduced.
        if (reduceTransitions()) {
            shown = text
            return@LaunchedEffect
        }
        // Each run starts from empty; an empty text never enters the loop and stays "".
        shown = ""
        var i = 0
        while (i < text.length) {
            // Reveal eight characters at a time.
            kotlinx.coroutines.delay(45)
            // minOf stops the last step at the text's end. A 20-character text shows 8, then 16,
            // then 20 characters, about 135 ms in all.
            i = minOf(text.length, i + 8)
            shown = text.substring(0, i)
        }
    }
    Text(shown, color = color, fontSize = size.sp)
}

/**
 * The string value of [k], or "" when it is missing or JSON null.
 */
private fun JsonObject.curr(k: String): String {
    // A missing key or JSON null gives "", so the hero shows an empty amount rather than failing.
    val e = get(k) ?: return ""
    if (e.isJsonNull) return ""
    // A number primitive comes back in its string form, so 12.5 becomes "12.5". Gson throws here
    // if the value is an object or array.
    return e.asString
}

@Composable
internal fun StockSummary(s: JsonObject, n: Int) {
    // Blank names are dropped so the list never shows empty entries between commas. With no names
    // left, the line below is skipped.
    val names = arr(s, "items").map { str(it, "name") }.filter { it.isNotBlank() }.joinToString(", ")
    // An absent "by_min_stock" key counts as false, so the header falls back to "out of stock".
    val byMin = s.get("by_min_stock")?.asBoolean == true
    Text("📦 $n item(s) ${if (byMin) "at or below Min stock" else "out of stock"}", color = Color(0xFF334155), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    if (names.isNotBlank()) Text(names, color = MD_MUTED, fontSize = 13.sp, maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
    // This hint appears only in the out-of-stock fallback, where no Min stock threshold drove the
    // list.
    if (!byMin) Text("Set Min stock on items to get real reorder alerts.", color = MD_MUTED, fontSize = 12.sp)
}

@Composable
internal fun DidYouKnow(item: JsonObject) {
    Text("💡 Did you know?", color = Color(0xFF3730A3), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Text(str(item, "text"), color = MD_INK, fontSize = 14.sp)
}

@Composable
internal fun CheckText(m: JsonObject) {
    Text(str(m, "text"), color = Color(0xFF065F46), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun HealthScore(h: JsonObject, s: Int, showChecks: MutableState<Boolean>, onOpenPage: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Books Health Score", color = MD_INK, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text("$s/100", color = healthColor(s), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    }
    // toInt truncates the gain, so 4.7 shows as "+4".
    obj(h, "next")?.let { next ->
        Text("Next: ${str(next, "line")} (+${num(next, "gain").toInt()})", color = MD_MUTED, fontSize = 13.sp)
    }
    Text(
        if (showChecks.value) "Hide the checks" else "Show every check",
        color = Color(0xFF4F46E5), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp)
    )
    // The caller owns this state, so the expanded view survives recomposition.
    if (showChecks.value) {
        arr(h, "checks").forEach { ch ->
            androidx.compose.material3.Surface(onClick = { onOpenPage(str(ch, "screen")) }, modifier = Modifier.fillMaxWidth(), color = Color.Transparent) {
                CheckRow(ch)
            }
        }
    }
}

@Composable
private fun BriefingRow(ch: JsonObject) {
    Row(
        Modifier.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A goal counts as done once got reaches out_of, so exceeding it still shows a tick and an
        // out_of of zero is always done.
        val done = ch.num("got") >= ch.num("out_of")
        Text(if (done) "✓" else "○", color = if (done) Color(0xFF047857) else MD_GOLD, fontWeight = FontWeight.Bold)
        // weight(1f) takes the leftover width, pushing the count to the row's right edge.
        Text(ch.str("line"), modifier = Modifier.padding(start = 8.dp).weight(1f), color = Color(0xFF334155), fontSize = 13.sp)
        Text("${ch.num("got").toInt()}/${ch.num("out_of").toInt()}", color = MD_MUTED, fontSize = 12.sp)
    }
}

@Composable
private fun SectionTitle(t: String) {
    Text(t, color = MD_MUTED, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun BriefBox(bg: Color, accent: Color, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // remember keeps the index across recompositions, but the counter is never reset, so a box
    // that leaves composition and comes back takes a new, higher index.
    val idx = remember { revealSeq++ }
    Reveal(idx) { BriefBoxInner(bg, accent, onClick, content) }
}

@Composable
private fun BriefBoxInner(bg: Color, border: Color, onClick: (() -> Unit)?, content: @Composable () -> Unit) {
    val inner: @Composable () -> Unit = { Column(Modifier.fillMaxWidth().padding(14.dp)) { content() } }
    // Only the onClick overload of Surface makes the box clickable, so boxes without a handler use
    // the plain overload.
    if (onClick != null) {
        Surface(onClick = onClick, shape = RoundedCornerShape(16.dp), color = bg, border = BorderStroke(1.dp, border), modifier = Modifier.fillMaxWidth()) { inner() }
    } else {
        Surface(shape = RoundedCornerShape(16.dp), color = bg, border = BorderStroke(1.dp, border), modifier = Modifier.fillMaxWidth()) { inner() }
    }
}

// Briefing-box shell; both branches render [inner] inside a Surface.
@Composable
private fun BriefBoxInner(bg: Color, inner: @Composable () -> Unit) {
    // An unspecified colour keeps Surface's default colour instead of passing Unspecified through.
    if (bg == Color.Unspecified) Surface { inner() }
    else Surface(color = bg) { inner() }
}

// One action row; each row takes the next reveal index once and keeps it.
@Composable
private fun ActionRow(a: JsonObject, tok: String) {
    // remember runs revealSeq++ only on first composition, so the row keeps its index through
    // recompositions. The counter is never reset here, so rows composed later get ever-higher
    // indices.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val revealIdx = remember { revealSeq++ }
    Reveal(index = revealIdx) {
        ActionRowInner(a, ctx, scope, tok)
    }
}

@Composable
private fun ActionRowInner(a: JsonObject, tok: String) {
    val ctx = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var noted by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(
            16.dp
        ),
        color = Color(0xFFF8FAFC),

        border = BorderStroke(
            1.dp, MD_LINE
        )
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Gradient dose-square icon well.
                Box(
                    Modifier.size(34.dp).clip(RoundedCornerShape(22)).background(
                        Brush.linearGradient(
                            listOf(
                                Color(4292470492L), Color(4290367757L)
                            )
                        )
                    ), contentAlignment = Alignment.Center
                ) {
                    Text("💊", fontSize = 16.sp)
                }
                Spacer(Modifier.width(10.dp))
                // Weight 1f gives this column all leftover width, which pushes the pill to the
                // right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "${a["label"].asStr("")} · ${a["meta"].asStr("")}",
                        fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Ink
                    )
                    Text("from prescription", fontSize = 11.sp, color = Gray)
                }
                // An outlined pill, right-aligned on every action row.
                Row(
                    Modifier.border(BorderStroke(1.dp, OrangeDeep), RoundedCornerShape(8)).testTag(
                        "mdMarkDone"
                    ).clickable {
                        // If meta is missing, the signal text falls back to "dose", while the
                        // visible label uses an empty string. The two strings can differ.
                        HopSignals.med(ctx, "${a["meta"].asStr("dose")} ${a["label"].asStr("")}")
                        // Every tap sends another signal, because the click handler stays enabled
                        // after the first one.
                        noted = true
                    }.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                }
            }
            Spacer(Modifier.height(8.dp))
            // The noted flag lives only in this row's remembered state. It is lost when the row
            // leaves composition.
            if (noted) {
                Text(
                    "✓ noted", fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = Green
                )
            }
        }
    }
}

@Composable
private fun ActionRowInner(a: JsonObject, ctx: android.content.Context, scope: kotlinx.coroutines.CoroutineScope, tok: String) {
    // Local flag so "Reminded before" shows right after a tap, before the server's last_reminded
    // comes back; it resets when this row leaves composition.
    var noted by remember { mutableStateOf(false) }
    // The WhatsApp button only appears when the item carries a WhatsApp URL.
    androidx.compose.foundation.layout.Row(
        Modifier.padding(12.dp).heightIn(min = 44.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // Weight lets the text take the leftover width while the button keeps its own size.
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            Text(str(a, "party"), color = MD_INK, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(rupees(num(a, "amount")) + " · " + str(a, "why"), color = MD_MUTED, fontSize = 13.sp)
            if (str(a, "last_reminded").isNotBlank() || noted) {
                Text("Reminded before", color = androidx.compose.ui.graphics.Color(0xFF94A3B8), fontSize = 11.sp)
            }
        }
        val waUrl = str(a, "whatsapp_url")
        if (waUrl.isNotBlank()) {
            // The launch is wrapped so a missing handler for the URL does not crash; NEW_TASK lets
            // a non-Activity context start it. The reminder is still recorded if the launch fails,
            // and only when the item has txn_id.
            Surface(
                onClick = { runCatching { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(waUrl)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    val tid = a.get("txn_id")?.asLong
                    if (tid != null) scope.launch { markReminded(tok, tid, noted) { noted = it } }
                },
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF16A34A),
            ) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Filled.Chat, null, tint = androidx.compose.ui.graphics.Color.White, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("WhatsApp", color = androidx.compose.ui.graphics.Color.White, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                }
            }
        }
    }
}

/** Top question labels for the hop surface; empty unless the user is a business, signed in, and the request succeeds. */
suspend fun hopTopQuestions(ctx: android.content.Context): List<String> {
    // Non-business users and signed-out users get an empty list without a network call.
    if (!HopEngage.isBusiness()) return emptyList()
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return emptyList()
    // Any failure, such as a network error or a response without a "questions" array, yields an
    // empty list instead of throwing.
    return runCatching {
        val top = arr(HopJsonApi.get(token, "/api/v1/hop/engage/for-you").asJsonObject, "questions")
        // Blank labels are dropped so no empty entries reach the surface.
        top.map { str(it, "label") }.filter { it.isNotBlank() }
    }.getOrElse { emptyList() }
}

/* ── Reveal: staggered 3D rotation + fade ── */

@Composable
private fun Reveal(index: Int, content: @Composable () -> Unit) {
    val p = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Index is capped at 12, so the stagger never exceeds 840 ms (12 × 70).
        kotlinx.coroutines.delay((index.coerceAtMost(12) * 70L))
        p.animateTo(1f, animationSpec = tween(520, easing = FastOutSlowInEasing))
    }
    androidx.compose.foundation.layout.Box(
        Modifier.graphicsLayer {
            val e = p.value
            alpha = e
            rotationX = (1f - e) * 28f
            translationY = (1f - e) * 36f
            // Scaling by density keeps the tilt's perspective the same across screen densities.
            cameraDistance = 14f * density
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/* ── Day hero: collection health + amount due (overdue + today) ── */

// Part of the HopMyDay screen: the content of the day hero card, showing the
// health ring, the amount to collect, and the bill and streak notes.
// Used here, declared in other parts:
//   private fun JsonObject.obj(k: String): JsonObject?
//   private fun JsonObject.num(k: String): Double
//   private fun rupees(v: Double): String
//   private fun HealthRing(score: Int)
@Composable
fun dayHeroContent(score: Int?, due: Double, c: JsonObject?, d: JsonObject, shown: State<Float>) {
    Row(modifier = Modifier.background(Brush.linearGradient(
            listOf(
                Color(0xFF0F1E4A),
                Color(0xFF1E3A8A)
            )
        )).padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (score != null) {
            HealthRing(score)
        }
        // The start gap exists only when the ring is drawn, so without a score the text sits flush
        // left. weight(1f) gives this column the width left over after the ring.
        Column(modifier = Modifier.weight(1f).padding(start = if (score != null) 14.dp else 0.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = if (due > 0) "To collect" else "Money to collect", color = Color(0xFFC7D2FE), fontSize = 12.sp)
            // The figure comes from the live `shown` state, not from `due`. `due` only picks the
            // label above, so the two can disagree while `shown` changes.
            Text(
                text = rupees(shown.value.toDouble()),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold
            )
            if (c != null) {
                // Overdue and today counts are added together, for example 2 overdue + 1 today
                // shows "3 bill(s) due or late".
                val pending = c.num("overdue_count").toInt() + c.num("today_count").toInt()
                if (pending > 0) {
                    Text("$pending bill(s) due or late", color = Color(0xFFC7D2FE), fontSize = 12.sp)
                }
            }
            val streak = d.obj("streak")
            if (streak != null) {
                // A streak of zero or fewer days shows no line.
                val days = streak.num("days").toInt()
                if (days > 0) {
                    Text("\ud83d\udd25 $days-day streak", modifier = Modifier.padding(top = 4.dp), color = MD_GOLD, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

// Animated health score ring with the score and its label in the center.
@Composable
private fun HealthRing(score: Int) {
    // The ring starts at 0 and flips the target after 150 ms, so the sweep animates on first
    // composition.
    var started by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { delay(150); started = true }

    // score 75 animates to 0.75, drawn as 270 degrees. The score is not clamped, so it is expected
    // to lie in 0..100.
    val sweep by animateFloatAsState(
        targetValue   = if (started) score / 100f else 0f,
        animationSpec = tween(1200, easing = FastOutSlowInEasing),
        label         = "ring"
    )
    // 80 and up is green, 50 to 79 amber, and below 50 red.
    val col = when {
        score >= 80 -> Color(0xFF34D399)
        score >= 50 -> Color(0xFFFBBF24)
        else        -> Color(0xFFF87171)
    }

    Box(Modifier.size(76.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(76.dp)) {
            val w = 8.dp.toPx()
            // -90 degrees starts the arcs at 12 o'clock.
            drawArc(Color.White.copy(alpha = 0.15f), -90f, 360f, false, style = Stroke(w, cap = StrokeCap.Round))
            drawArc(col, -90f, sweep * 360f, false, style = Stroke(w, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // Shows the animated value rather than score, so the number counts up with the arc.
            // toInt truncates, so 0.999 shows 99.
            Text("${(sweep*100).toInt()}", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            Text("health", fontSize = 10.sp, color = Color(0xFFC7D2FE))
        }
    }
}


// ── Small pieces the My Day cards share ──────────────────────────────────

private val GreyText = Color(0xFF64748B)
private val CardFill = Color(0xFFFFFBEB)
private val GoldBorder = Color(0xFFFDE68A)
private val Gray = Color(0xFF94A3B8)
private val OrangeDeep = Color(0xFFC2410C)
private val Ink = Color(0xFF0F172A)
private val Green = Color(0xFF047857)

private object MaterialColors {
    val Mute = MD_MUTED
}

private fun dayValue(day: MutableState<JsonObject?>): JsonObject? = day.value
private fun forYouValue(forYou: MutableState<JsonObject?>): JsonObject? = forYou.value
private fun toggleSettings(settings: MutableState<Boolean>) { settings.value = !settings.value }

/** A field as text, or [default] when it is missing, null or not a primitive. */
private fun com.google.gson.JsonElement?.asStr(default: String): String =
    this?.takeIf { it.isJsonPrimitive }?.asString ?: default

/** True when the phone has animations switched off, so reveals show at once. */
private fun reduceTransitions(): Boolean = !android.animation.ValueAnimator.areAnimatorsEnabled()

@Composable
private fun myDayIconContent() {
    Icon(androidx.compose.material.icons.Icons.Outlined.Settings, "Personalize", Modifier.size(18.dp), tint = MD_MUTED)
}

/** One check of the health score: its line, and the points it would add when done. */
@Composable
private fun CheckRow(ch: JsonObject) {
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(if (ch.get("ok")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) "✓" else "•", color = MD_MUTED, fontSize = 13.sp)
        Text(str(ch, "line"), color = MD_INK, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp).weight(1f))
        if (num(ch, "gain") > 0) Text("+${num(ch, "gain").toInt()}", color = MD_MUTED, fontSize = 12.sp)
    }
}

private suspend fun loadPrefs(tok: String): JsonObject? =
    runCatching { HopJsonApi.get(tok, "/api/v1/hop/engage/prefs").asJsonObject }.getOrNull()

/** Saves one changed preference; the reply replaces the shown prefs. */
private fun hopPersonalizeDialogSave(
    tok: String, scope: CoroutineScope, onChanged: () -> Unit,
    pState: MutableState<JsonObject?>, msgState: MutableState<String?>, body: Map<String, Any>,
) {
    scope.launch {
        runCatching { HopJsonApi.put(tok, "/api/v1/hop/engage/prefs", body).asJsonObject }
            .onSuccess { pState.value = it; msgState.value = "Saved."; onChangedSafe(onChanged) }
            .onFailure { msgState.value = it.message }
    }
}

/** Records a WhatsApp reminder sent for bill [tid]; [set] gets true once it is recorded. */
private suspend fun markReminded(tok: String, tid: Long, noted: Boolean, set: (Boolean) -> Unit) {
    runCatching { HopJsonApi.post(tok, "/api/v1/hop/reminders/$tid/whatsapp", emptyMap()) }
        .onSuccess { set(true) }
        .onFailure { set(noted) }
}

/** Small usage signals from the My Day cards, sent in the background; a failure is dropped. */
private object HopSignals {
    fun med(ctx: android.content.Context, what: String) {
        val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
        CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            runCatching { HopJsonApi.post(tok, "/api/v1/hop/engage/signal", mapOf("kind" to "med", "text" to what)) }
        }
    }
}
