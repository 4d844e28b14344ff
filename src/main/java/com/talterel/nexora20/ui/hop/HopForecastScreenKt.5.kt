package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

private val FC_MUTED = Color(0xFF64748B)

// ── Tab: Customers ────────────────────────────────────────────────────────────

@Composable
private fun CustomersTab(token: String) {
    val ctx = LocalContext.current
    // The list opens on "due". Plain remember keeps the choice across recomposition but not across
    // activity recreation.
    var filter by remember { mutableStateOf("due") }
    Loaded(token, "/api/v1/hop/forecast/customers", Unit) { r ->
        FcCard {
            // A missing or zero weekly peak switches the text to the steady-flow wording.
            Text(
                (r["count"]?.asInt ?: 0).let { n ->
                    val peak = r["weekly_peak_customers_in_one_hop"]?.asInt ?: 0
                    "$n small customers profiled · ${if (peak > 0) "the biggest week packed ${peak} into one hop" else "a steady flow throughout"}"
                },
                color = FC_TEXT, fontSize = 15.sp
            )
            Spacer(Modifier.height(4.dp))
            Text(
                r["method"]?.asString ?: "Each shop's natural ordering rhythm is learned from its own history.",
                color = FC_MUTED, fontSize = 11.sp
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("due" to "Due", "quiet" to "Quiet", "all" to "All").forEach { (k, l) ->
                FilterChip(selected = filter == k, onClick = { filter = k }, label = { Text(l, fontSize = 12.sp) })
            }
        }
        // "due" covers both due_now and due_soon. Any other status shows only under "All".
        val rows = r.list("customers").filter { c ->
            when (filter) {
                "due" -> c.s("status") in setOf("due_now", "due_soon")
                "quiet" -> c.s("status") == "quiet"
                else -> true
            }
        }
        if (rows.isEmpty()) Text("No customer here.", color = FC_MUTED, fontSize = 13.sp)
        // Only the first 150 matching customers are drawn; the rest are dropped from this list.
        rows.take(150).forEach { c ->
            val (label, color) = statusLabel(c.s("status"))
            FcCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(c["shop_name"]?.asString ?: "—", color = FC_TEXT, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text(
                            "${c["city"]?.asString ?: "—"} · ${c["days_since"]?.asInt ?: 0}d ago · every ~${c["typical_interval_days"]?.asInt ?: 0}d · ₹${fmtQty(c["avg_order_value"]?.asDouble ?: 0.0)} avg",
                            color = FC_MUTED, fontSize = 10.sp
                        )
                    }
                    Text(label, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
                // The call and WhatsApp chips appear only when a phone value is present.
                c.s("phone")?.let { phone ->
                    Spacer(Modifier.height(6.dp))
                    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                        FcLinkChip("Call → $phone", Color.White) {
                            // Spaces are stripped before building the tel: URI. ACTION_DIAL only
                            // opens the dialer with the number filled in; the user still places
                            // the call.
                            ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.replace(" ", "")}")))
                        }
                        FcLinkChip("WhatsApp", FC_GREEN) {
                            // Keeps only digits, takes the last 10 and prefixes country code 91,
                            // so "+91 98765 43210" and "98765 43210" both become
                            // wa.me/919876543210. Numbers with fewer than 10 digits pass through
                            // short.
                            val wa = "91" + phone.filter { ch -> ch.isDigit() }.takeLast(10)
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$wa")))
                        }
                    }
                }
            }
        }
        Note(r.s("note"))
    }
}
