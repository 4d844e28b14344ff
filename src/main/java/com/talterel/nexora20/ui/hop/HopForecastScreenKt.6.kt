package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

private val FC_INK = Color(0xFF0F172A)
  private val FC_MUTED = Color(0xFF64748B)

  /** One buyer with their buying rhythm and a predicted next order date. */
  @Composable
  private fun CustomerCard(c: JsonObject, ctx: Context, label: String, col: Color) {
    androidx.compose.foundation.layout.Row(
      verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
      androidx.compose.material3.Text(
        c.s("party"),
        modifier = Modifier.weight(1f),
        color = FC_INK,
        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        maxLines = 1
      )
      // Say how late they are when they're overdue.
      val daysLate = c.n("days_late")
      // The lateness suffix appears only when the status is due_now and days_late is positive;
      // toInt truncates, so 2.7 shows "2d late".
      val tagText = if (c.s("status") == "due_now" && daysLate > 0) "$label · ${daysLate.toInt()}d late" else label
      Tag(tagText, col)
    }
    // Without every_days, the bill count is shown instead.
    val rhythm = if (c.hasVal("every_days")) {
      "Buys every ${c.n("every_days").toInt()} days"
    } else {
      "${c.n("bills").toInt()} bill"
    }
    androidx.compose.material3.Text(
      "$rhythm · last ${niceDate(c.s("last_date"))}" +
        (if (c.s("next_date").isNotBlank()) " · next about ${niceDate(c.s("next_date"))}" else ""),
      color = FC_MUTED,
      fontSize = 12.sp,
    )
    val bill = "Usual bill ${inr(c.n("usual_bill"))}" +
      if (c.hasVal("pays_after_due")) {
        val late = c.n("pays_after_due").toInt()
        // Negative values mean paying before the due date and are shown as a positive count, e.g.
        // -3 gives "pays 3 days early".
        when { late > 0 -> " · pays $late days after due"; late < 0 -> " · pays ${-late} days early"; else -> " · pays on the due date" }
      } else ""
    androidx.compose.material3.Text(bill, color = FC_INK, fontSize = 12.sp)
    // What they buy most.
    val top = c.get("top_items")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
    if (top.isNotEmpty()) {
      androidx.compose.material3.Text(
        "Buys most: ${top.joinToString(", ")}",
        color = FC_MUTED,
        fontSize = 12.sp,
        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
    val phone = c.s("phone")
    if (phone.isNotBlank()) {
      androidx.compose.material3.TextButton(
        onClick = { runCatching { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) } }
      ) { androidx.compose.material3.Text("Call $phone") }
    }
  }

  @Composable
  private fun SalesTab(token: String) {
    Loaded(token, "/api/v1/hop/forecast/sales", Unit) { o ->
      FcCard {
        androidx.compose.material3.Text(o.s("yoy_narrative"), color = FC_INK, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
      }
    }
  }
