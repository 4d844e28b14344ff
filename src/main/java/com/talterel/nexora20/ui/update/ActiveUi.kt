package com.talterel.nexora20.ui.update

import android.content.Context

/**
 * Remembers which UI is active on this device (SharedPrefs), so the update
 * check can pass it along as a query parameter.
 */
object ActiveUi {
    private const val PREFS = "nexora_active_ui"
    /**
     * Stays empty until load() runs, so query() adds no parameter before then.
     */
    @Volatile var current: String = ""
        private set

    fun load(ctx: Context) {
        current = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("ui", "") ?: ""
    }

    fun set(ctx: Context, ui: String) {
        // An unchanged value returns early and skips a prefs write.
        if (ui == current) return
        // Memory is updated before the async apply(), so readers see the new value at once.
        current = ui
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("ui", ui).apply()
    }

    /** "?ui=<ui>", or "" when the ui is blank. */
    fun query(ui: String = current): String = if (ui.isBlank()) "" else "?ui=$ui"
}
