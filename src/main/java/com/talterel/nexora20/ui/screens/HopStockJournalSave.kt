package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopStockJournalRequest
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.CoroutineScope

/** Saves a stock journal; closes the adjust dialog on success, otherwise shows the error. */
internal suspend fun CoroutineScope.saveHopStockJournal(
    viewModel: AuthViewModel,
    req: HopStockJournalRequest,
    busy: MutableState<Boolean>,
    formError: MutableState<String?>,
    showAdjust: MutableState<Boolean>
) {
    // Set before the call so the dialog can block repeat saves while the request runs.
    busy.value = true
    // Clear the error from any earlier attempt so only this attempt's outcome shows.
    formError.value = null
    try {
        viewModel.createHopStockJournal(req)
        showAdjust.value = false
    } catch (e: Exception) {
        formError.value = e.message ?: "Save failed"
    } finally {
        // Runs on success and failure alike, so busy never stays set.
        busy.value = false
    }
}
