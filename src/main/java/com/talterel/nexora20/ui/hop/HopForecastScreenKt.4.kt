package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import kotlin.math.max

private val FC_INK = Color(0xFF0F172A)
private val FC_MUTED = Color(0xFF64748B)
private val FC_GREEN = Color(0xFF047857)
private val FC_RED = Color(0xFFB91C1C)
private val FC_AMBER = Color(0xFFB45309)

@Composable
private fun StockTabSummary(stock: JsonObject) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        listOf(
            "Out of stock" to "out_of_stock", "Order now" to "order_now",
            "Order soon" to "order_soon", "No sale" to "no_sale"
        ).forEach { (lab, key) ->
            Column {
                Text(lab, color = FC_MUTED, fontSize = 11.sp)
                // The colour is keyed on the display label, so these labels must match the flag
                // strings that item rows pass to flagColor.
                Text(stock.n(key).toInt().toString(), color = flagColor(lab),
                    fontWeight = FontWeight.Bold)
            }
        }
    }
    if (stock.hasVal("total_value") && stock.n("total_value") > 0)
        Text("To buy at cost about ${inr(stock.n("total_value"))}",
            color = FC_INK, fontSize = 13.sp)
    if (stock.hasVal("stock_value") && stock.n("stock_value") > 0)
        Text("Money stuck in items with no sale in 90 days: ${inr(stock.n("stock_value"))}",
            color = FC_AMBER, fontSize = 13.sp)
}

private fun StockTabFilterSelected(key: String, show: MutableState<String>) {
    show.value = key
}

@Composable
private fun StockTabFilterLabel(label: String) {
    Text(label)
}

@Composable
private fun StockTabItemRow(item: JsonObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            item.s("item"), modifier = Modifier.weight(1f),
            color = FC_INK, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Tag(item.s("flag"), flagColor(item.s("flag")))
    }
    val noSale = item.s("flag") == "No sale"
    val speed = if (noSale) "no sale in 90 days"
    else if (item.n("per_day") >= 1)
        "sells ${fmtQty(item.n("per_day"))} a day"
    else "sells about ${fmtQty(max(item.n("per_month"), 0.1))} a month"
    // Order matters here. No-sale rows never show a count, and stock at or below zero says
    // "already out" before any days_left value is used.
    val left = when {
        noSale -> ""
        item.n("stock") <= 0 -> " · already out"
        item.hasVal("days_left") -> " · ${item.n("days_left").toInt()} days left"
        else -> ""
    }
    Text(
        "Stock ${fmtQty(item.n("stock"))} · $speed$left" +
            if (item.n("on_order") > 0) " · ${fmtQty(item.n("on_order"))} on order" else "",
        color = FC_MUTED, fontSize = 12.sp
    )
    if (item.n("order_qty") > 0)
        Text(
            "Order ${fmtQty(item.n("order_qty"))} by ${niceDate(item.s("order_by"))}" +
                (if (item.n("stock") > 0 && item.s("runs_out_on").isNotBlank())
                    " · runs out about ${niceDate(item.s("runs_out_on"))}" else ""),
            color = FC_INK, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
        )
}

/**
 * Whole numbers print without a decimal and others with one place, so 3.0 shows "3" and 2.5 shows
 * "2.5". The format uses the default locale, so the separator may be a comma.
 */
private fun fmtQty(v: Double) =
    if (v == Math.floor(v)) v.toLong().toString() else "%.1f".format(v)

/**
 * Any unknown or empty status falls through to "On track".
 */
private fun statusLabel(s: String): Pair<String, Color> = when (s) {
    "once" -> "Bought once" to FC_MUTED
    "quiet" -> "Quiet" to FC_MUTED
    "due_soon" -> "Due soon" to FC_AMBER
    "due_now" -> "Due now" to FC_RED
    else -> "On track" to FC_GREEN
}
