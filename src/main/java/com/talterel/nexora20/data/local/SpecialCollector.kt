package com.talterel.nexora20.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class SpecialCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    /**
     * The lookup is passed through even when absent, so TokenCrypt.open receives null when no
     * access token is stored.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(TokenCrypt.open(value[TokenManager.ACCESS_TOKEN_KEY]))
}
