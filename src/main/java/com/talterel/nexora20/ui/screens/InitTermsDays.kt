package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.util.HopSettingsSync

// Pre-fill Terms (days) from the buyer's credit_days, until the user
// hand-edits the field (termsTouched). Otherwise use the configured default due
// days, else leave it empty.
suspend fun initTermsDays(termsTouched: MutableState<Boolean>, selectedCustomer: MutableState<Customer?>, termsDays: MutableState<Int?>) {
    if (termsTouched.value) return
    val c = selectedCustomer.value
    // A zero or negative credit_days falls through to the default; with neither, termsDays is set
    // to null.
    termsDays.value = c?.creditDays?.takeIf { it > 0 } ?: run {
        val vals = HopSettingsSync.values.value
        // JSON null, arrays, objects and non-numeric values yield null instead of throwing.
        vals?.get("default_due_days")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }
            ?.let { runCatching { it.asInt }.getOrNull() }?.takeIf { it > 0 }
    }
}
