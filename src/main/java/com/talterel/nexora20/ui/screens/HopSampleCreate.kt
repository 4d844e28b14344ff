package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopCreateSampleRequest
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun createHopSample(
    model: AuthViewModel,
    request: HopCreateSampleRequest,
    busy: MutableState<Boolean>,
    formError: MutableState<String?>,
    showCreate: MutableState<Boolean>,
) {
    busy.value = true
    formError.value = null
    try {
        model.createHopSample(request)
        // Close the create form only after the save returns; if it throws, the form stays open and
        // shows the message.
        showCreate.value = false
    } catch (e: Exception) {
        formError.value = e.message ?: "Save failed"
    } finally {
        busy.value = false
    }
}
