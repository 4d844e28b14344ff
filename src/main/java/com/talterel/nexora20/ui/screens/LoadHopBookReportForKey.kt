package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

private suspend fun loadHopBookReportForKey(
    viewModel: AuthViewModel,
    key: String,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    from: MutableState<String>,
    to: MutableState<String>,
    reportText: MutableState<String>
) {
    busy.value = true
    // Reset before loading so a success never shows an earlier failure's message.
    err.value = null
    try {
        val report = viewModel.loadHopBookReport(key, from.value, to.value)
        reportText.value = report
    } catch (e: Exception) {
        err.value = e.message
        // Clear any stale report when loading fails
        reportText.value = ""
    } finally {
        // Runs on success and failure alike, so the busy flag never stays stuck on.
        busy.value = false
    }
}
