package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.TrendingDown
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The briefing screen's own gold, ink and muted colours.
private val MD_GOLD = Color(0xFFF59E0B)
private val MD_INK = Color(0xFF0F172A)
internal val MD_MUTED = Color(0xFF64748B)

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
