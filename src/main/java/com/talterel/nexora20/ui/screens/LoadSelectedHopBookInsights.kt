package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

private suspend fun loadSelectedHopBookInsights(
    viewModel: AuthViewModel,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    selectedKey: MutableState<String?>,
    from: MutableState<String>,
    to: MutableState<String>,
    insights: MutableState<List<String>>
) {
    // An earlier error message is not cleared, and on failure the previous insights list stays.
    busy.value = true
    try {
        val key = selectedKey.value!!
        val list = viewModel.loadHopBookInsights(key, from.value, to.value)
        insights.value = list
    } catch (e: Exception) {
        err.value = e.message
    } finally {
        // Always reset, even when the key is missing or loading throws.
        busy.value = false
    }
}
