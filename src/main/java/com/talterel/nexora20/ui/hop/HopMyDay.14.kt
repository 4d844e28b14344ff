package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

// Part of the HopMyDay screen: the content of the day hero card, showing the
// health ring, the amount to collect, and the bill and streak notes.
// Used here, declared in other parts:
//   private fun JsonObject.obj(k: String): JsonObject?
//   private fun JsonObject.num(k: String): Double
//   private fun rupees(v: Double): String
//   private fun HealthRing(score: Int)
private val MD_GOLD = Color(0xFFF59E0B)

@Composable
fun dayHeroConten(score: Int?, due: Double, c: JsonObject?, d: JsonObject, shown: State<Float>) {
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
