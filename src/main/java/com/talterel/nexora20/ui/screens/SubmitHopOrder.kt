package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopCreateOrderRequest
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun submitHopOrder(
    viewModel: AuthViewModel,
    req: HopCreateOrderRequest,
    busy: MutableState<Boolean>,
    formError: MutableState<String?>,
    showCreate: MutableState<Boolean>,
) {
    busy.value = true
    formError.value = null
    try {
        viewModel.createHopOrder(req)
        // The form closes only when createHopOrder returns normally; a thrown exception leaves it
        // open showing the message.
        showCreate.value = false
    } catch (e: Exception) {
        formError.value = e.message ?: "Save failed"
    } finally {
        // Runs on both paths, so the busy flag is always released.
        busy.value = false
    }
}
