package com.talterel.nexora20.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Pinned drawer pages per user in the Business compartment.
 *  Max 4; a toggle pins or unpins a page. */
object DrawerPins {
    const val MAX = 4
    // Observable state so the UI recomposes as soon as a page is pinned.
    private val pinned: SnapshotStateMap<String, List<String>> = mutableStateMapOf()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("drawer_pins", Context.MODE_PRIVATE)

    /**
     * The in-memory entry wins. Otherwise the stored comma list is parsed, and an absent or empty
     * value gives an empty list.
     */
    fun of(ctx: Context, user: String): List<String> =
        pinned["business_$user"] ?: (prefs(ctx).getString("business_$user", "") ?: "")
            .split(',').filter { it.isNotBlank() }

    fun toggle(ctx: Context, user: String, key: String) {
        val cur = of(ctx, user)
        // The limit only blocks adding a page. Unpinning still works when MAX pages are pinned.
        if (key !in cur && cur.size >= MAX) {
            Toast.makeText(ctx, "4 pages are pinned. Unpin one first.", Toast.LENGTH_SHORT).show()
            return
        }
        val next = if (key in cur) cur - key else cur + key
        // State is updated first so the UI recomposes without waiting for the asynchronous
        // apply().
        pinned["business_$user"] = next
        prefs(ctx).edit().putString("business_$user", next.joinToString(",")).apply()
    }
}
