package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.MarketVisitFormDraft
import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each emitted draft into the view model's market visit form draft state.
 */
internal class MarketVisitFormDraftCollector(
    private val viewModel: BdOperationsViewModel,
) : FlowCollector<MarketVisitFormDraft> {
    override suspend fun emit(value: MarketVisitFormDraft) {
        // Each emission replaces the whole state value, so the latest draft wins and earlier
        // drafts are not merged.
        viewModel._marketVisitFormDraft.value = value
    }
}
