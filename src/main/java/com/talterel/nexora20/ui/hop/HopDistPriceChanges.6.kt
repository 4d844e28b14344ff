package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlin.math.abs

// This file shows part of the file's declarations: two composables that draw a price-change card
// and a category line for the distribution price changes screen. Members it uses that other parts declare:
// private fun JsonObject.stringField(k: String): String?
// fun JsonObject.doubleField(k: String): Double
// private fun JsonObject.intField(k: String): Int
// private fun formatRupees(v: Double): String


private val UP = Color(0xFF157A3A)
@Composable
private fun distPriceCard(hop: JsonObject, applyDelegate: MutableState<JsonObject?>) {
    val name = hop.stringField("name") ?: ""
    val code = hop.stringField("code")
    val why = hop.stringField("why") ?: ""
    val oldM = hop.doubleField("old_margin_pct")
    val newM = hop.doubleField("new_margin_pct")
    val sellingPrice = hop.doubleField("suggested_selling_price")
    // A missing capped_at_mrp key counts as not capped.
    val capped = (hop["capped_at_mrp"]?.asBoolean) ?: false
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The code prefix and its separator appear only when code is present, so a card without a
        // code shows just the name.
        Text(
            "${code?.let { "$it · " } ?: ""}$name",
            color = Color(0xFF1F2937),
            fontWeight = FontWeight.Bold,
        )
        Text(why, color = Color(0xFF1F2937), style = MaterialTheme.typography.bodySmall)
        Text("Margin $oldM% → $newM%", color = UP,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // Weight gives this text the row's leftover width, which keeps the button at the end.
            Text(
                "Keep $oldM%: sell at ${formatRupees(sellingPrice)}${if (capped) " (capped at MRP)" else ""}",
                color = Color(0xFF1F2937),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // Remembering the lambda per hop keeps one click handler across recompositions and
            // builds a new one only when hop changes. A click puts this hop into applyDelegate for
            // whoever observes it.
            val onClick = remember(hop) { { applyDelegate.value = hop } }
            Button(onClick = onClick) { Text("Use ${formatRupees(sellingPrice)}") }
        }
    }
}

@Composable
private fun categoryLine(entry: JsonObject, pct: Double) {
    val cat = entry.stringField("category")
    val n = entry.intField("changes")
    // Zero counts as a rise. The arrow carries the direction, so the number is shown without a
    // sign: -2.5 shows as "▼ 2.5% avg".
    val sign = if (pct >= 0) "▲" else "▼"
    Text(
        "$cat: $sign ${abs(pct)}% avg ($n)",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
    )
}
