package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveBdDrawerOrder(normalized: List<String>) {
    // Comma-joined, e.g. [a, b] stores "a,b"; entries containing commas become ambiguous.
    this[TokenManager.BD_DRAWER_ORDER_KEY] = normalized.joinToString(",")
}
