package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.JsonObject

internal val textButtonContent: @Composable RowScope.() -> Unit = {
    Text("Close")
}

/**
 * Forecast body: accuracy card, this/next month cards, back-test and history.
 */
internal val forecastBody: @Composable (JsonObject) -> Unit =
    { s ->
        val tm = o(s, "this_month")
        if (tm == null) {
            // Without this_month, only the note is shown and every card is skipped.
            Note(s.s("note"))
        } else {
            // Accuracy stays null when accuracy_pct has no value, which switches to the "not
            // enough history" wording.
            val acc = if (hasVal(s, "accuracy_pct")) n(s, "accuracy_pct") else null
            FcCard {
                Text("Accuracy on past months", color = FC_MUTED, fontSize = 12.sp)
                if (acc != null) {
                    // The colour bands are 85% and above green, 65–85 amber, and below 65 red.
                    Text(
                        "${"%.0f".format(acc)}%",
                        color = if (acc >= 85.0) FC_GREEN else if (acc >= 65.0) FC_AMBER else FC_RED,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "8 of every 10 months were within ±" +
                            "${n(s, "band_pct").toInt()}" + "% of the estimate.",
                        color = FC_MUTED,
                        fontSize = 12.sp
                    )
                } else {
                    Text(
                        "Not enough history yet — the range is a wide ±" +
                            "${n(s, "band_pct").toInt()}" + "% until 3 months can be checked.",
                        color = FC_AMBER,
                        fontSize = 13.sp
                    )
                }
            }
            // This month and next month share one card layout. The next_month entry may be absent.
            for ((m, title) in listOf(tm to "This month", o(s, "next_month") to "Next month")) {
                // A missing month object skips its card, so only "This month" may appear.
                m ?: continue
                FcCard {
                    Text("$title · " + s(m, "label").orEmpty(), color = FC_MUTED, fontSize = 12.sp)
                    Text(
                        "Likely " + inr(n(m, "estimate")),
                        color = FC_INK,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Between " + inr(n(m, "low")) + " and " +
                            inr(n(m, "high")),
                        color = FC_INK,
                        fontSize = 13.sp
                    )
                    // The sold-so-far line appears only when so_far has a value.
                    if (hasVal(m, "so_far")) {
                        Text(
                            "Sold so far " + inr(n(m, "so_far")) +
                                " in " + "${n(m, "days_passed").toInt()}" +
                                " days, " + "${n(m, "days_left").toInt()}" + " days left",
                            color = FC_MUTED,
                            fontSize = 12.sp
                        )
                    }
                    Note("How: " + s(m, "how").orEmpty())
                }
            }

            val tests = list(s, "back_test")
            if (tests.isNotEmpty()) {
                FcCard {
                    Text("Estimate vs actual", color = FC_INK, fontWeight = FontWeight.Bold)
                    tests.forEach { t ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                t.s("label"),
                                modifier = Modifier.width(70.dp),
                                color = FC_MUTED,
                                fontSize = 12.sp
                            )
                            // The weight takes the row's remaining width, which pushes the tag to
                            // the end.
                            Text(
                                inr(n(t, "estimate")) + " → " +
                                    inr(n(t, "actual")),
                                modifier = Modifier.weight(1f),
                                color = FC_INK,
                                fontSize = 13.sp
                            )
                            // error_pct is shown rounded to a whole number, but the colour uses
                            // the raw value. Up to 10 is green, up to 25 is amber, and above that
                            // is red. For example, 12.4 shows "missed 12%" in amber.
                            val s2 = "%.0f".format(n(t, "error_pct"))
                            val errPct = n(t, "error_pct")
                            Tag(
                                "missed " + s2 + "%",
                                if (errPct <= 10.0) FC_GREEN else if (errPct <= 25.0) FC_AMBER else FC_RED
                            )
                        }
                    }
                }
            }

            val hist = list(s, "history")
            // A history with a single month is not drawn; at least two months are needed.
            if (hist.size >= 2) {
                FcCard {
                    Text("Last " + hist.size + " months", color = FC_INK, fontWeight = FontWeight.Bold)
                    // Bars are scaled against the best month; falls back to 1.0 when no month sold anything.
                    val maxSales = hist.fold(n(hist.first(), "sales")) { acc, h ->
                        maxOf(acc, n(h, "sales"))
                    }.let { if (it > 0.0) it else 1.0 }
                    hist.forEach { h ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                h.s("label"),
                                modifier = Modifier.width(70.dp),
                                color = FC_MUTED,
                                fontSize = 11.sp
                            )
                            // The bar width is sales over the best month, kept within 0.01–1 and
                            // then scaled by 0.6 so the label and amount still fit. For example,
                            // 50,000 against a best month of 200,000 gives 0.25 × 0.6 = 0.15 of
                            // the available width. A zero month still shows a 0.006 sliver.
                            Surface(
                                modifier = Modifier.height(10.dp)
                                    .fillMaxWidth((n(h, "sales") / maxSales).toFloat().coerceIn(0.01f, 1f) * 0.6f),
                                shape = RoundedCornerShape(4.dp),
                                color = FC_BLUE.copy(alpha = 0.75f),
                                content = {}
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(inr(n(h, "sales")), color = FC_INK, fontSize = 11.sp)
                        }
                    }
                }
            }
            Note(s.s("note"))
        }
    }
