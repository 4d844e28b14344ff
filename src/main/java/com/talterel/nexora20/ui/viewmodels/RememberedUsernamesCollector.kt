package com.talterel.nexora20.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class RememberedUsernamesCollector(
    private val viewModel: AuthSessionViewModel,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        viewModel._rememberedUsernames.value = value
        // The first remembered name becomes the last username, and an empty list gives "".
        viewModel._lastUsername.value = value.firstOrNull().orEmpty()
    }
}
