package com.talterel.nexora20.ui.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapped view of an upstream Boolean flow.
 * Each upstream value is passed on through [AuthSessionMappedCollector].
 */
internal class AuthSessionMappedFlow(
    private val upstream: Flow<Boolean>
) : Flow<Boolean> {
    /**
     * Each collect starts a fresh upstream collection, and the values arrive through a new
     * wrapping collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AuthSessionMappedCollector(collector))
    }
}
