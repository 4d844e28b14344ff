package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.clearMarketVisitFormDraft() {
    // Removing an absent key does nothing, so repeated calls are harmless.
    this.remove(TokenManager.MARKET_VISIT_DRAFT_KEY)
}
