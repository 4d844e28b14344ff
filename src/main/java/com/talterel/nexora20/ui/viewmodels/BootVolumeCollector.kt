package com.talterel.nexora20.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each emitted volume percent into view model state unchanged.
 */
private class BootVolumeCollector(
    private val viewModel: AuthSessionViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._bootVolumePercent.value = value
    }
}
