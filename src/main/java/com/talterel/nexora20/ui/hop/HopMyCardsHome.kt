package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.NexoraAppGraph

/**
 * The staff home cards: the brief home card, the solo_moved notice after a
 * staff addition, the blocked_with cards for members who left with cash and
 * the "My numbers" card grid.
 */
@Composable
fun HopMyCardsHome(onOpenPage: (String) -> Unit) {
    val ctx = LocalContext.current
    // With no access token, nothing renders at all, including the brief card.
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    var data by remember { mutableStateOf<com.google.gson.JsonObject?>(null) }
    // This reloads only when the token changes. A failure is swallowed, so `data` stays null and
    // nothing below the brief card appears.
    LaunchedEffect(token) {
        runCatching { HopJsonApi.get(token, "/api/v1/hop/home/my-cards").asJsonObject }
            .onSuccess { data = it }
    }
    // Delivered brief card — renders regardless of own-cards `show`.
    HopBriefHomeCard()
    // While loading, or after a failed request, only the brief card is shown.
    val d = data ?: return
    // Solo moved: staff were added, so the owner is told where the setting went.
    if (wb(d, "solo_moved")) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = Color(0xFFFFFBEB),
            border = BorderStroke(1.dp, Color(0xFFFDE68A)),
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text(
                    text = "You have staff now — How you work moved to Small team",
                    color = WK_INK,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Staff cash goes to the Payment desk for you to verify. " +
                        "You can change it on Company profile.",
                    color = WK_MUTED,
                    fontSize = 12.sp,
                )
                TextButton(
                    onClick = { onOpenPage("company_profile") },
                    content = { Text("Company profile →") },
                )
            }
        }
    }
    // A member left with cash in hand — per-member recovery card.
    val blocked = d.get("blocked_with")
        ?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }
        ?: emptyList()
    // If blocked_with is missing or is not an array, no recovery cards are shown.
    for (b in blocked) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = Color(0xFFFEF2F2),
            border = BorderStroke(1.dp, Color(0xFFFECACA)),
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text(
                    text = ws(b, "text"),
                    color = WK_RED,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "The cash waits on the Payment desk marked (left the team) " +
                        "— verify or recover it.",
                    color = WK_MUTED,
                    fontSize = 12.sp,
                )
                // The receipts link appears only when the member holds cash above zero. The text
                // above is shown regardless.
                if (wd(b, "cash") > 0) {
                    TextButton(
                        onClick = { onOpenPage("of_receipts") },
                        content = { Text("Open receipts →") },
                    )
                }
            }
        }
    }
    // Only the grid depends on `show`. The solo_moved notice and the blocked_with cards above it
    // render either way.
    if (!wb(d, "show")) return
    val cards = wlist(d, "cards")
    if (cards.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "My numbers",
            fontSize = 20.sp,
            color = WK_INK,
            fontWeight = FontWeight.Bold,
        )
        // Cards are laid out two per row, in the order the server sends them.
        cards.chunked(2).forEach { pair ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A card with a blank or missing `open` is clickable but does nothing.
                pair.forEach { card ->
                    Surface(
                        onClick = {
                            ws(card, "open").takeIf { it.isNotBlank() }
                                ?.let(onOpenPage)
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(18.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, WK_LINE),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(
                                text = ws(card, "label"),
                                color = WK_MUTED,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                text = wkInr(wd(card, "amount")),
                                color = WK_NAVY,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // A missing count shows as 0.
                            val count = wl(card, "count") ?: 0L
                            // A count of 1 gives "1 bill". Any other count, including 0, gives the
                            // plural "bills".
                            val plural = if (count == 1L) "" else "s"
                            // Unknown keys show the waiting amount when it is above zero.
                            // Otherwise they show the bill count, like my_sales.
                            val meta = when (ws(card, "key")) {
                                "my_sales" -> "$count bill$plural"
                                "my_dues" -> "$count bill$plural to collect"
                                "my_orders" -> "$count open"
                                "my_quotes" -> "$count waiting"
                                else -> if (wd(card, "waiting") > 0) {
                                    "${wkInr(wd(card, "waiting"))} waits for payment"
                                } else {
                                    "$count bill$plural"
                                }
                            }
                            Text(text = meta, color = WK_MUTED, fontSize = 11.sp)
                        }
                    }
                }
                // Without this spacer, a lone card in the last row would stretch to full width.
                // Five cards give rows of 2, 2 and 1, and the single card stays half width.
                if (pair.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
