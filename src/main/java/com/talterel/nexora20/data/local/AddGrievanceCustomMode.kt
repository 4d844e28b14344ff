package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.addGrievanceCustomMode(trimmed: String) {
    val existing = this[TokenManager.GRIEVANCE_CUSTOM_MODES_KEY].orEmpty()
        .split("\u001E")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toMutableList()
    // Case-insensitive check: adding "Phone" when "phone" is already stored leaves the list
    // unchanged.
    if (existing.none { it.equals(trimmed, ignoreCase = true) }) {
        existing.add(trimmed)
    }
    this[TokenManager.GRIEVANCE_CUSTOM_MODES_KEY] = existing.joinToString("\u001E")
}
