package com.talterel.nexora20.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ShellThemeCollector(
    private val collector: FlowCollector<String>,
    private val manager: TokenManager,
    private val shell: String
) : FlowCollector<Preferences> {
    /**
     * The default theme applies when this shell has no stored theme, so subscribers never receive
     * null.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[manager.shellThemeKey(shell)] ?: "sapphire_glass")
}
