package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

private suspend fun loadSelectedHopBookReport(
    viewModel: AuthViewModel,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    selectedKey: MutableState<String?>,
    from: MutableState<String>,
    to: MutableState<String>,
    reportText: MutableState<String>
) {
    // Clearing the error first means a successful load leaves no message from an earlier attempt.
    busy.value = true
    err.value = null
    try {
        // With no selected key this throws, and the catch below reports it like any load failure.
        val key = selectedKey.value!!
        val report = viewModel.loadHopBookReport(key, from.value, to.value)
        reportText.value = report
    } catch (e: Exception) {
        err.value = e.message
    } finally {
        busy.value = false
    }
}
