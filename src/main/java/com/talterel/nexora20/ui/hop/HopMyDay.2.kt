package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.R

// ── Palette ──────────────────────────────────────────────────────────────────
private val MD_NAVY = Color(0xFF0F1E4A)
private val MD_GOLD = Color(0xFFF59E0B)
private val MD_INK = Color(0xFF0F172A)
private val MD_MUTED = Color(0xFF64748B)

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
                    healthScoreContent(hc, score)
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
                        pageCardContent(whatsapp, shown)
                    }
                }
            }
        }
    }
}
