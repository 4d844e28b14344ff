package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The held-bills strip showing this screen's parked bills. */
@Composable
fun HopHeldBillsBar(txnType: Int, onResume: (String) -> Unit) {
  val ctx = LocalContext.current
  // Read so the strip recomposes whenever the held-bill store changes.
  HopHeldBills.version.value
  val held = HopHeldBills.forType(ctx, txnType)
  // With no parked bills of this transaction type, the strip renders nothing.
  if (held.isEmpty()) return
  Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(14.dp),
      color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.7f),
      border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
  ) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text("⏸ Held bills (${held.size})", fontWeight = FontWeight.SemiBold)
      held.forEach { bill ->
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Whole minutes, truncated. Under an hour shows minutes; otherwise whole hours, so 125
          // minutes reads "2 h ago".
          val ago = ((System.currentTimeMillis() - bill.savedAt) / 60000L).toInt()
          // The total is rounded to whole rupees with default-locale grouping, so 12345.6 shows as
          // "12,346".
          Text(
              "${bill.partyName ?: "No party yet"} · ₹${String.format("%,.0f", bill.total)} · ${if (ago < 60) "$ago min ago" else "${ago / 60} h ago"}",
              Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
          )
          // Only the id is handed back; the caller restores the bill.
          TextButton(onClick = { onResume(bill.id) }) { Text("Resume") }
          TextButton(onClick = { HopHeldBills.discard(ctx, bill.id) }) { Text("✕") }
        }
      }
    }
  }
}
