package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.talterel.nexora20.data.model.HelpLanguages

internal suspend fun MutablePreferences.saveInterfaceLanguage(lang: String) {
    // Uses the same normalization as the help language setting.
    this[TokenManager.INTERFACE_LANGUAGE_KEY] = HelpLanguages.normalize(lang)
}
