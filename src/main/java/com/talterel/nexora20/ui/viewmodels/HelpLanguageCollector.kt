package com.talterel.nexora20.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each emitted help language into view model state, replacing the previous one.
 */
private class HelpLanguageCollector(
    private val viewModel: AuthSessionViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._helpLanguage.value = value
    }
}
