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

private var revealSeq = 0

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
private fun JsonObject.obj(key: String): JsonObject? =
    get(key)?.takeIf { it.isJsonObject }?.asJsonObject

private fun JsonObject.str(key: String): String =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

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
        hopMyDayCardContent(day, settings, forYou, pages, onOpenPage)
    }
    if (settings.value) {
        // Any change in the dialog increments reload, which restarts the effect above and
        // refetches both endpoints.
        HopPersonalizeDialog(onClose = { settings.value = false }, onChanged = { reload.value++ })
    }
}
