package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.api.HopFirm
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

/**
 * Parked (held) bills, stored locally in SharedPreferences per firm scope
 * until taken or discarded.
 */
object HopHeldBills {

    /**
     * Bumped on every hold/take/discard so any screen keyed on it
     * re-reads the list.
     */
    val version: MutableState<Int> = mutableStateOf(0)

    /**
     * The scope is read on every call, so a scope change switches to another list.
     */
    private fun key(): String = "held_${HopFirm.scopeKey}"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("hop_held_bills", Context.MODE_PRIVATE)

    fun all(ctx: Context): List<HeldBill> {
        // Unreadable or non-list JSON yields an empty list, and the next save overwrites the
        // stored data.
        return runCatching {
            Gson().fromJson<List<HeldBill>>(
                prefs(ctx).getString(key(), "[]"),
                object : TypeToken<List<HeldBill>>() {}.type,
            ) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    fun forType(ctx: Context, txnType: Int): List<HeldBill> =
        all(ctx).filter { it.txnType == txnType }.sortedByDescending { it.savedAt }

    fun hold(ctx: Context, bill: HeldBill) {
        // Holding an existing id replaces that bill instead of duplicating it.
        val list = all(ctx).filter { it.id != bill.id } + bill
        save(ctx, list)
    }

    fun take(ctx: Context, id: String): HeldBill? {
        val list = all(ctx)
        // An unknown id returns null without saving, so version is not bumped.
        val found = list.firstOrNull { it.id == id } ?: return null
        save(ctx, list.filter { it.id != id })
        return found
    }

    fun discard(ctx: Context, id: String) {
        val list = all(ctx)
        // Version is bumped even when no bill matched the id.
        save(ctx, list.filter { it.id != id })
    }

    private fun save(ctx: Context, list: List<HeldBill>) {
        prefs(ctx).edit().putString(key(), Gson().toJson(list)).apply()
        version.value = version.value + 1
    }
}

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
