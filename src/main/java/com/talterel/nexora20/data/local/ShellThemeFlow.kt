package com.talterel.nexora20.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ShellThemeFlow(
    private val source: Flow<Preferences>,
    private val manager: TokenManager,
    private val shell: String
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collector gets its own ShellThemeCollector, so every preferences snapshot produces
        // exactly one theme emission.
        source.collect(ShellThemeCollector(collector, manager, shell))
    }
}
