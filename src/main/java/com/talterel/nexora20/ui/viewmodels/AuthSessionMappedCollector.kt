package com.talterel.nexora20.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that emits each received Boolean value to the downstream collector.
 */
internal class AuthSessionMappedCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    /**
     * Values pass through unchanged, and this suspends until the downstream collector has handled
     * each one.
     */
    override suspend fun emit(value: Boolean) {
        downstream.emit(value)
    }
}
