package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun applyHopPrintTheme(
    viewModel: AuthViewModel,
    id: String,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    activeId: MutableState<String?>,
) {
    busy.value = true
    err.value = null
    try {
        viewModel.setHopPrintTheme(id)
        // The active id changes only after setHopPrintTheme returns without throwing.
        activeId.value = id
    } catch (e: Exception) {
        err.value = e.message
    } finally {
        // Busy is cleared on both success and failure.
        busy.value = false
    }
}
