package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The key lookup runs on every upstream emission, so edits to unrelated keys re-emit an unchanged
 * value.
 */
private class TokenManagerShellCompanyGstFlow(
    private val upstream: Flow<Preferences>,
    private val manager: TokenManager,
    private val shell: String,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(
            TokenManagerShellCompanyGstCollector(
                collector = collector,
                manager = manager,
                shell = shell,
            )
        )
    }
}
