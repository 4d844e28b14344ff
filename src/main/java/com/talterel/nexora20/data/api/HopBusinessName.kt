package com.talterel.nexora20.data.api

import androidx.compose.runtime.mutableStateMapOf
import com.talterel.nexora20.ui.update.ActiveUi

/**
 * The business's own name, kept per active UI.
 */
object HopBusinessName {
    private val byUi = mutableStateMapOf<String, String>()
    /**
     * A blank active UI maps to "business", the same key setFor uses.
     */
    private fun ui() = ActiveUi.current.ifBlank { "business" }
    fun setFor(ui: String, v: String) { byUi[ui.ifBlank { "business" }] = v }

    /**
     * Reads ActiveUi on each access, so the value follows UI switches.
     */
    class Slot { var value: String get() = byUi[ui()] ?: ""; set(v) { byUi[ui()] = v } }
    val name = Slot()

    /**
     * Falls back to the firm name, then "My Business".
     */
    fun label(): String = name.value.ifBlank { HopFirm.currentName }.ifBlank { "My Business" }
}
