package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.HopStockJournalRequest
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/**
 * Exceptions from createHopStockJournal propagate; the caller must handle them.
 */
internal suspend fun submitStockJournal(viewModel: AuthViewModel, req: HopStockJournalRequest) {
    viewModel.createHopStockJournal(req)
}
