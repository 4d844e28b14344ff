package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonArray
import com.google.gson.JsonObject

private fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""
private fun JsonObject.num(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
/**
 * Non-object elements are dropped; a missing or non-array value yields an empty list.
 */
private fun JsonObject.arr(k: String) = (get(k) as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
private fun JsonObject.strs(k: String) = (get(k) as? JsonArray)?.mapNotNull { runCatching { it.asString }.getOrNull() } ?: emptyList()
/**
 * E.g. 1234.5 gives "₹1,235" under a comma-grouping default locale.
 */
private fun rs(v: Double): String = "₹" + String.format("%,.0f", v)

/** Re-arms the reminder at its saved hour when it is on, and shows the expenses dialog while it is open. */
@Composable
fun WaExpensesHost() {
    val ctx = LocalContext.current
    // Keyed on Unit, so it runs once on entering composition, not per recomposition.
    LaunchedEffect(Unit) { if (WaReminder.isOn(ctx)) WaReminder.set(ctx, true, WaReminder.hour(ctx)) }
    if (WaExpenses.open.value) {
        Dialog(
            onDismissRequest = { WaExpenses.open.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            WaExpensesContent()
        }
    }
}
