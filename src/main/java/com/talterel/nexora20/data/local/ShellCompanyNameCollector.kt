package com.talterel.nexora20.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ShellCompanyNameCollector(
    private val collector: FlowCollector<String?>,
    private val manager: TokenManager,
    private val shell: String
) : FlowCollector<Preferences> {
    /**
     * Emits null when this shell has no stored company name; the key is rebuilt for every
     * snapshot.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[manager.shellCompanyNameKey(shell)])
}
