package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.NumberFormat

@Composable
private fun StatementRows(shown: List<Map.Entry<String, JsonElement>>, inr: NumberFormat) {
    // sortedWith is stable, so long prose sinks below short rows, STATEMENT_ORDER then decides,
    // and unlisted keys keep their incoming order.
    val ordered = shown.sortedWith(compareBy({ longTextRank(it) }, { statementOrderRank(it) }))
    ordered.forEach { (k, v) ->
        val strong = k.startsWith("total") || k.startsWith("net") ||
                k in setOf("balanced", "closing_balance", "closing_cash")
        val rowised = k == "note" || k == "notes" || k == "hint" || k == "warning" || (isLongText(v))
        if (rowised) LabelValue(k, v, inr, strong) else {
            // The "balanced" row turns red only when its value is a JSON boolean false; any other
            // value stays ink.
            RepBulletRow(
                label(k), fmt(k, v, inr), strong,
                if (k == "balanced" && v.isJsonPrimitive && v.asJsonPrimitive.isBoolean && !v.asBoolean)
                    Color(0xFFDC2626) else RepColors.ink
            )
        }
    }
}

// Short label/value rows first, long prose last.
private fun longTextRank(e: Map.Entry<String, JsonElement>): Int =
    if (e.key == "note" || e.key == "warning" || isLongText(e.value)) 1 else 0

private fun statementOrderRank(e: Map.Entry<String, JsonElement>): Int {
    val i = STATEMENT_ORDER.indexOf(e.key)
    // Unlisted keys rank 999, after every listed key.
    return if (i >= 0) i else 999
}


@Composable
private fun ProblemCard(o: JsonObject) {
    Column(Modifier.padding(10.dp)) {
        // Missing or JSON-null fields become empty text, so the header keeps its " · " layout.
        val numberStr = o["number"]?.takeUnless { it.isJsonNull }?.asString ?: ""
        val partyStr = o["party"]?.takeUnless { it.isJsonNull }?.asString ?: ""
        val dateStr = o["date"]?.takeUnless { it.isJsonNull }?.asString
        Text("$numberStr · $partyStr · ${dateStr ?: ""}", fontWeight = FontWeight.SemiBold)
        // An absent "problems" array draws no bullets.
        o.getAsJsonArray("problems")?.forEach { p ->
            Text("• " + p.asString, color = Color(0xFFB91C1C), fontSize = 13.sp)
        }
    }
}
