package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

// ── ledger entry content ────────────────────────────────────────────

@Composable
internal fun EntryItem(
    entry: JsonObject,
    type: String,
    badgeBg: Color,
    badgeFg: Color,
    dr: Boolean,
    debit: Double,
    credit: Double
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Title falls back from the entry number to the type, then to "Entry", so it is never
            // blank. Its weight(1f) lets it take the leftover width and ellipsize, keeping the
            // badge and date in view.
            Text(str(entry, "number").ifBlank { if (type.isBlank()) "Entry" else type },
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f))
            // The badge is left out for a blank type, because the title already shows "Entry"
            // then.
            if (type.isNotBlank()) {
                Text(
                    type,
                    fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    color = badgeFg,
                    maxLines = 1,
                    modifier = Modifier
                        .background(badgeBg, RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                )
            }
            // The gap stays even without a badge, so the date keeps its spacing.
            Spacer(Modifier.width(8.dp))
            Text(dmy(str(entry, "date")), fontSize = 12.sp, color = A_FAINT)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val amt: String
            val prefix: String
            // Only one of debit and credit is shown, chosen by dr; the other value is ignored even
            // if non-zero.
            if (dr) {
                amt = inrA.format(debit); prefix = "DR  ₹"
            } else {
                amt = inrA.format(credit); prefix = "CR  ₹"
            }
            Text(
                "$prefix$amt",
                fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                color = if (dr) A_BLUE else A_RED,
                modifier = Modifier
                    .background(
                        Color(if (dr) 0xFFEFF6FF else 0xFFFEF2F2),
                        RoundedCornerShape(10.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
            // The running balance is formatted by drCr, separately from the DR/CR amount above.
            Text("Bal ${drCr(num(entry,"balance"))}",
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = A_MUTED)
        }
    }
}
