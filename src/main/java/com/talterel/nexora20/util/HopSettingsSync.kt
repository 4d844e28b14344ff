package com.talterel.nexora20.util

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.hop.HopJsonApi

/**
 * Admin toggles + print format, synced into the app so document screens obey them.
 */
object HopSettingsSync {
    val values = mutableStateOf<JsonObject?>(null)
    val gstWarning = mutableStateOf<String?>(null)

    /** Missing or non-primitive key → on. */
    fun on(key: String): Boolean {
        // Before the first successful refresh, values is null, so every on() key reads as enabled.
        val v = values.value?.get(key) ?: return true
        return if (v.isJsonNull || !v.isJsonPrimitive) true else v.asBoolean
    }

    /** Missing key → off. */
    fun onStrict(key: String): Boolean {
        val v = values.value?.get(key) ?: return false
        // Any primitive other than a true boolean or the text "true" reads as off.
        return if (v.isJsonNull || !v.isJsonPrimitive) false else runCatching { v.asBoolean }.getOrDefault(false)
    }

    fun text(key: String, dflt: String): String {
        val v = values.value?.get(key) ?: return dflt
        return if (v.isJsonNull || !v.isJsonPrimitive) dflt else (v.asString?.takeIf { it.isNotBlank() } ?: dflt)
    }

    fun apply(values: JsonObject?) {
        // A null payload keeps the previously applied settings.
        values ?: return
        this.values.value = values
        val cur = values["currency_symbol"].s()
        HopDocLayout.applyPrint(
            dateFormat = values["date_format"].s(),
            decimals = values["amount_decimals"].s()?.toDoubleOrNull()?.toInt(),
            // symbol none → no currency
            currency = if (cur == "none") "" else cur,
        )
    }

    private fun com.google.gson.JsonElement?.s(): String? =
        if (this == null || isJsonNull) null else asString

    suspend fun refresh(token: String) {
        // On any request or parse failure, both the settings and the warning keep their current
        // values.
        val d = runCatching { HopJsonApi.get(token, "/api/v1/hop/app-settings").asJsonObject }.getOrNull() ?: return
        d.getAsJsonObject("values")?.let { apply(it) }
        // A blank warning is stored as null.
        gstWarning.value = d.get("gst_warning")?.let { if (it.isJsonNull) null else it.asString }?.takeIf { it.isNotBlank() }
    }
}
