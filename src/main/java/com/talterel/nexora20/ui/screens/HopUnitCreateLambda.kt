package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun hopUnitCreate(
    viewModel: AuthViewModel,
    formErr: MutableState<String?>,
    unitName: MutableState<String>,
) {
    formErr.value = null
    try {
        viewModel.createHopUnit(unitName.value.trim())
        // The field keeps its text when creation throws, leaving it to edit and retry.
        unitName.value = ""
    } catch (e: Exception) {
        formErr.value = e.message
    }
}
