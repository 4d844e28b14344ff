package com.talterel.nexora20.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each emitted interface language into view model state, replacing the previous one.
 */
private class InterfaceLanguageCollector(
    private val viewModel: AuthSessionViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._interfaceLanguage.value = value
    }
}
