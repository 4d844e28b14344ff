package com.talterel.nexora20.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ShellCompanyNameFlow(
    private val source: Flow<Preferences>,
    private val manager: TokenManager,
    private val shell: String
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect starts its own collection of source, and the shell string picks which
        // per-shell key is read.
        source.collect(ShellCompanyNameCollector(collector, manager, shell))
    }
}
