package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits this shell's stored GST value for each snapshot, or null when unset.
 */
internal class TokenManagerShellCompanyGstCollector(
    private val collector: FlowCollector<String?>,
    private val manager: TokenManager,
    private val shell: String,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[manager.shellCompanyGstKey(shell)])
    }
}
