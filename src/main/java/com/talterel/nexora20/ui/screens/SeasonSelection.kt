package com.talterel.nexora20.ui.screens

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App-wide currently selected season, persisted per-device in the [PREFS] SharedPreferences.
 */
object SeasonSelection {
    private const val PREFS = "nexora_season"
    private const val KEY = "selected"

    /** Set once [load] has seeded [selected] from SharedPreferences in this process. */
    private var loaded = false

    private val _selected = MutableStateFlow<String?>(null)
    val selected: StateFlow<String?> = _selected

    /** Seeds [selected] from SharedPreferences (idempotent). */
    fun load(context: Context) {
        // Later calls do nothing, so a value set by select() is never overwritten by the stored
        // one.
        if (loaded) return
        loaded = true
        _selected.value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
    }

    fun select(context: Context, season: String?) {
        _selected.value = season
        // The flow updates immediately; apply() writes to disk asynchronously. A null season
        // removes the stored key.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, season).apply()
    }
}
