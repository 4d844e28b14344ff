package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.mutableStateOf

/**
 * Unit of measure names, loaded from `GET /api/v1/hop/units`, with a built-in
 * list used until the server returns a non-empty one.
 */
object HopUnits {

    /** Used until real data arrives. */
    private val fallback = listOf("PCS", "NOS", "MTR", "KG", "BOX", "SET", "PAIR", "ROLL", "LTR", "DOZEN")

    /** Observable, so readers recompose when it loads. */
    val names = mutableStateOf(fallback)

    private var loaded = false

    /** Restores the built-in list and allows the next load to fetch again. */
    fun reset() {
        loaded = false
        names.value = fallback
    }

    /** Fetches until a non-empty list has been loaded. Silent on failure: the current list stays. */
    suspend fun load(tok: String) {
        if (loaded) return
        val arr = runCatching {
            val el = HopJsonApi.get(tok, "/api/v1/hop/units")
            // Accepts either a bare array or an object holding a "units" array. Any other shape
            // throws and returns early.
            if (el.isJsonArray) el.asJsonArray else el.asJsonObject.getAsJsonArray("units")
        }.getOrNull() ?: return
        // Entries that are not objects or lack "name" are skipped. Names are trimmed, and blank
        // ones are removed.
        val fromServer = arr.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject?.get("name")?.takeIf { n -> n.isJsonPrimitive }?.asString?.trim() }
            .filter { it.isNotBlank() }
        // Only a non-empty result sets loaded, so the next load fetches again.
        if (fromServer.isNotEmpty()) { names.value = fromServer; loaded = true }
    }
}
