package com.talterel.nexora20.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that marks the session as expired with each received reason.
 */
internal class SessionExpiredCollector(
    private val viewModel: AuthViewModel
) : FlowCollector<String> {
    /**
     * Duplicates are not filtered, so a repeated reason marks the session expired again.
     */
    override suspend fun emit(reason: String) {
        viewModel.deps.markSessionExpired(reason)
    }
}
