package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.api.HopFirm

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
