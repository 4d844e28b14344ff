package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopCreateDispatchRequest
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/** Create a dispatch and close the form on success; on failure show the error. */
internal suspend fun saveHopDispatch(
    viewModel: AuthViewModel,
    request: HopCreateDispatchRequest,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    showCreate: MutableState<Boolean>,
) {
    saving.value = true
    // An earlier failure's message is cleared before the new attempt.
    error.value = null
    try {
        viewModel.createHopDispatch(request)
        // Skipped when creation throws, so the form stays open to retry.
        showCreate.value = false
    } catch (e: Exception) {
        error.value = e.message ?: "Save failed"
    } finally {
        // Runs on success and failure alike, ending the saving state.
        saving.value = false
    }
}
