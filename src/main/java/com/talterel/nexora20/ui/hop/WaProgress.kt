package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/** Process-wide upload/processing progress, with the batch total kept in prefs. */
object WaProgress {
    private const val PREFS = "nexora_wa_progress"

    val uploading: MutableState<String?> = mutableStateOf<String?>(null)   // in-flight label
    val total: MutableIntState = mutableIntStateOf(0)
    val waiting: MutableIntState = mutableIntStateOf(0)
    val error: MutableState<String?> = mutableStateOf<String?>(null)

    /** Restore `total` from prefs. */
    fun load(ctx: Context) {
        total.intValue = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("total", 0)
    }

    fun setTotal(ctx: Context, n: Int) {
        total.intValue = n
        // apply() writes prefs asynchronously; the in-memory value is already updated.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("total", n).apply()
    }

    /** Share of `total` no longer waiting, as an integer %. */
    fun percent(): Int {
        val t = total.intValue
        // A zero or negative total reports 0 and avoids dividing by zero.
        if (t <= 0) return 0
        // E.g. total 8, waiting 2 gives 75; waiting above total clamps to 0.
        return (((t - waiting.intValue).coerceAtLeast(0) * 100) / t).coerceIn(0, 100)
    }

    /**
     * Active while a label is set, or while a batch still has files waiting.
     */
    val active: Boolean get() = uploading.value != null || (total.intValue > 0 && waiting.intValue > 0)
}
