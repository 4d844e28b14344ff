package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import com.google.gson.JsonElement
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi
import java.text.NumberFormat
import java.util.Locale

/**
 * Drawer sub-titles show a live figure under the plain nouns (₹ on Banking/Receivables).
 * A failed load keeps the previous figures. Refreshes at most once a minute.
 */
object DrawerFigures {
    private val figs = mutableStateOf<Map<String, String>>(emptyMap())
    private var loadedAt = 0L

    @Composable
    fun rememberFigures(enabled: Boolean): Map<String, String> {
        val ctx = LocalContext.current
        LaunchedEffect(enabled) {
            if (!enabled) return@LaunchedEffect
            // Skips the fetch if the last successful load was under 60,000 ms ago. loadedAt is set
            // only on success, so a failed load is retried on the next launch of this effect.
            if (System.currentTimeMillis() - loadedAt < 60_000) return@LaunchedEffect
            val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return@LaunchedEffect
            runCatching { HopJsonApi.get(token, "/api/v1/hop/executive/snapshot").asJsonObject }
                .onSuccess { o ->
                    val nf = NumberFormat.getNumberInstance(Locale("en", "IN")).apply { maximumFractionDigits = 0 }
                    // Yields null for a missing, non-primitive or non-numeric value, so that
                    // figure is left out rather than shown as zero.
                    fun n(e: JsonElement?) = if (e == null || !e.isJsonPrimitive || !e.asJsonPrimitive.isNumber)
                        null else e.asDouble
                    val m = mutableMapOf<String, String>()
                    n(o.get("cash_available"))?.let { m[HopDrawerDest.BANKING.key] = "₹" + nf.format(it) }
                    n(o.getAsJsonObject("today")?.get("outstanding_receivables"))
                        ?.let { m[HopDrawerDest.RECEIVABLES.key] = "₹" + nf.format(it) }
                    // Replaces the whole map, so a figure absent from this response disappears.
                    figs.value = m
                    loadedAt = System.currentTimeMillis()
                }
        }
        // When disabled, callers get an empty map, but the cached figures are kept for when it is
        // enabled again.
        return if (enabled) figs.value else emptyMap()
    }
}
