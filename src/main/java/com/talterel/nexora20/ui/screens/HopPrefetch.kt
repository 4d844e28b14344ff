package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.api.HopOfflineCache

/** Prefetch data into [HopOfflineCache] using the given token. */
internal suspend fun prefetchHopTokens(token: String) {
    // Nothing is caught here; any prefetch failure reaches the caller.
    HopOfflineCache.prefetch(token)
}
