package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopFinancialYear
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.CoroutineScope

private suspend fun hopFinancialYearClose(
    viewModel: AuthViewModel,
    id: Long,
    busy: MutableState<Boolean>,
    closeId: MutableState<Long?>,
    scope: CoroutineScope,
    err: MutableState<String?>,
    years: MutableState<List<HopFinancialYear>>,
) {
    busy.value = true
    try {
        viewModel.closeHopFinancialYear(id)
        // Cleared only on success, so a failed close keeps the pending id.
        closeId.value = null
        reloadFinancialYears(scope, viewModel, busy, err, years)
    } catch (e: Exception) {
        err.value = e.message
        // On success busy is left to reloadFinancialYears; only failure resets it here.
        busy.value = false
    }
}
