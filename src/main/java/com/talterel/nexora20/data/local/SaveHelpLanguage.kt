package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.talterel.nexora20.data.model.HelpLanguages

internal suspend fun MutablePreferences.saveHelpLanguage(lang: String) {
    // Stores the normalized value, not the raw argument passed in.
    this[TokenManager.HELP_LANGUAGE_KEY] = HelpLanguages.normalize(lang)
}
