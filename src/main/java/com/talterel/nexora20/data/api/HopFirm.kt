package com.talterel.nexora20.data.api

import android.content.Context
import com.talterel.nexora20.ui.update.ActiveUi
import java.util.concurrent.ConcurrentHashMap

/** The active firm — one per UI scope (Business or Distributor), so a
 *  Distributor selection can never overwrite the Business one. */
object HopFirm {
    private const val PREFS = "nexora_hop_firm"
    private val chosen = ConcurrentHashMap<String, Pair<String, String>>()

    /**
     * A blank ActiveUi counts as "business", so reads and writes before any scope is set go to the
     * Business firm.
     */
    private fun ui(): String = ActiveUi.current.ifBlank { "business" }

    val current: String get() = chosen[ui()]?.first ?: ""
    val currentName: String get() = chosen[ui()]?.second ?: ""
    val scopeKey: String
        get() {
            val u = ui()
            val ws = current
            // Only non-Business scopes get a prefix, e.g. business + "" gives "main", distributor
            // + "w1" gives "distributor:w1".
            return (if (u == "business") "" else "$u:") + ws.ifBlank { "main" }
        }

    fun load(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        chosen.clear()
        // Business falls back to the unscoped "ws"/"name" keys when no "ws_business" is stored.
        // Distributor has no such fallback and starts blank.
        chosen["business"] = (p.getString("ws_business", null)
            ?: (p.getString("ws", "") ?: "")) to
            (p.getString("name_business", null) ?: (p.getString("name", "") ?: ""))
        chosen["distributor"] = (p.getString("ws_distributor", "") ?: "") to
            (p.getString("name_distributor", "") ?: "")
    }

    /** Update the friendly name for the CURRENT scope after a rename. */
    fun rename(name: String) {
        val u = ui()
        val ws = chosen[u]?.first ?: ""
        chosen[u] = ws to name
    }

    /** Selects the firm for the current scope and persists it. */
    fun choose(ctx: Context, ws: String, name: String) {
        val u = ui()
        // The memory entry is written before the prefs, so reads see the new firm at once. The
        // apply() writes to disk asynchronously.
        chosen[u] = ws to name
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("ws_$u", ws)
            .putString("name_$u", name)
            .apply()
    }
}
