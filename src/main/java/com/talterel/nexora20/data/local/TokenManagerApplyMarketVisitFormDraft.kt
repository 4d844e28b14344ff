package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.talterel.nexora20.data.model.MarketVisitFormDraft

private fun MutablePreferences.applyMarketVisitFormDraft(draft: MarketVisitFormDraft?) {
    // A null or empty draft deletes the saved JSON instead of storing it.
    if (draft != null && draft.hasContent()) {
        set(TokenManager.MARKET_VISIT_DRAFT_KEY, TokenManager.gson.toJson(draft))
    } else {
        remove(TokenManager.MARKET_VISIT_DRAFT_KEY)
    }
}
