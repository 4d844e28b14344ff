package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

private val MD_INK = Color(0xFF0F172A)

val MD_MUTED = Color(0xFF64748B)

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
