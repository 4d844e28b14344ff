package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

private suspend fun loadSelectedHopBookReportWithErrorHandling(
    viewModel: AuthViewModel,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    selectedKey: MutableState<String?>,
    from: MutableState<String>,
    to: MutableState<String>,
    reportText: MutableState<String>
) {
    // The error is not reset here, so an earlier message stays visible after a successful load.
    busy.value = true
    try {
        val key = selectedKey.value!!
        val report = viewModel.loadHopBookReport(key, from.value, to.value)
        reportText.value = report
    } catch (e: Exception) {
        // The previous report text is kept when loading fails.
        err.value = e.message
    } finally {
        busy.value = false
    }
}
