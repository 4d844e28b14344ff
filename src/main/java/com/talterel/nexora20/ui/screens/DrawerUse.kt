package com.talterel.nexora20.ui.screens

import android.content.Context

/**
 * Counts drawer opens per page key, so the most-used pages can be surfaced.
 */
object DrawerUse {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("drawer_use", Context.MODE_PRIVATE)

    fun hit(ctx: Context, key: String) {
        // A missing key counts as 0, so the first open stores 1.
        val s = sp(ctx); s.edit().putInt(key, s.getInt(key, 0) + 1).apply()
    }

    /** key → total opens. */
    fun counts(ctx: Context): Map<String, Int> {
        val all = sp(ctx).all
        // Entries that are not Int are dropped from the result.
        return all.entries.mapNotNull { (k, v) -> (v as? Int)?.let { k to it } }.toMap()
    }
}
