package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets the flag to true; clearTokens leaves it in place.
 */
internal suspend fun MutablePreferences.markReminderSetupDone() {
    this[TokenManager.REMINDER_SETUP_DONE_KEY] = true
}
