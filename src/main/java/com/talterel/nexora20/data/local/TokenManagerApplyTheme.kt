package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the theme string as given; no validation happens here.
 */
private fun MutablePreferences.applyTheme(theme: String) {
    set(TokenManager.THEME_KEY, theme)
}
